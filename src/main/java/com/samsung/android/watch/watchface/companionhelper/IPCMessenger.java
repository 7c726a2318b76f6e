/*
 * Wraps a bound-service Messenger channel. doBindService binds to a named service, sendMessage
 * delivers an integer action with a Bundle, and replies arrive on the main thread and go to the
 * MessageListener. Messages sent before the binding is ready, or after a disconnect, wait in
 * mPendingMesseges. They go out in arrival order when onServiceConnected runs or on the next send
 * once connected. lock serialises senders with the flush and the disconnect callback.
 */
package com.samsung.android.watch.watchface.companionhelper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class IPCMessenger {
    private static String TAG = "IPCMessenger";

    public interface MessageListener {
        void onMessageReceived(Bundle data);
    }

    // Receives replies from the remote service on the main thread
    private final Messenger mMessenger = new Messenger(new IncomingHandler(Looper.getMainLooper()));
    // Messenger of the remote service, used to send messages to it
    private Messenger mServiceMessenger;
    /**
     * Called on the main thread for each reply. Set it before binding, since replies that arrive
     * while it is null are dropped.
     */
    private MessageListener mMessageListener;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            WFLog.e(TAG, "onServiceConnected() " + this);
            // The service Messenger is set first so that the flush below, which sends through it,
            // finds it non-null.
            mServiceMessenger = new Messenger(binder);
            lock.lock();
            try {
                flushPendingMesseges();
            } finally {
                lock.unlock();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.

            WFLog.e(TAG, "onServiceDisconnected()" + this);
            lock.lock();
            try {
                // Clearing it makes later sendMessage calls queue instead of sending to a dead
                // binder. Queued messages go out only if the service connects again.
                mServiceMessenger = null;
            } finally {
                lock.unlock();
            }
        }
    };
    // this value is used to control whether the service is bound or not
    private boolean mIsBound = false;

    private Context mContext;

    public IPCMessenger(Context _context) {
        mContext = _context;
    }

    public void setMessageListener(MessageListener _listener) {
        mMessageListener = _listener;
    }

    public boolean doBindService(String packageName, String serviceName) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, serviceName));
        // Stores the bindService result. BIND_AUTO_CREATE starts the service if needed, and a
        // false return means onServiceConnected will not run, so queued messages stay queued.
        return mIsBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void doUnbindService() {
        // Unbinding only when bindService returned true avoids an IllegalArgumentException for a
        // connection that was never registered.
        if (mIsBound) {
            mContext.unbindService(mConnection);
        }
    }

    public void sendMessage(int action, Bundle data) {
        lock.lock();
        try {
            if (mServiceMessenger == null) {
                WFLog.d(TAG, "add pending messege " + this);
                // The action is boxed to Integer inside Object[]{action, data};
                // flushPendingMesseges unboxes item[0] and casts item[1] back to Bundle.
                mPendingMesseges.add(new Object[]{action, data});
                return;
            }

            // process remaining messages in pending queue first
            if (mPendingMesseges.size() > 0) {
                // Draining the queue first keeps the order: with A and B queued and C sent now,
                // the service receives A, B, C.
                flushPendingMesseges();
            }

            // process current message in the last
            onSendMessege(action, data);
        } finally {
            lock.unlock();
        }
    }

    private void flushPendingMesseges() {
        WFLog.d(TAG, "flushPendingMesseges() " + this);
        // Callers hold lock here. Every item is cleared after the loop, so an item whose send hit
        // a RemoteException is dropped too.
        for (Object[] item: mPendingMesseges) {
            int action = (int) item[0];
            Bundle bundle = (Bundle) item[1];
            onSendMessege(action, bundle);
        }
        mPendingMesseges.clear();
    }

    private void onSendMessege(int action, Bundle data) {
        WFLog.d(TAG, "onSendMessege() " + this);
        // replyTo carries this instance's Messenger, so the service can answer and IncomingHandler
        // receives the reply.
        Message msg = Message.obtain(null, action);
        msg.setData(data);
        msg.replyTo = mMessenger;
        try {
            mServiceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    class IncomingHandler extends Handler {
        public IncomingHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            if (mMessageListener != null) {
                mMessageListener.onMessageReceived(msg.getData());
            }
        }
    }

    // Messages queued until the service is connected
    List<Object[]> mPendingMesseges = new ArrayList<Object[]>();

    Lock lock = new ReentrantLock();
}
