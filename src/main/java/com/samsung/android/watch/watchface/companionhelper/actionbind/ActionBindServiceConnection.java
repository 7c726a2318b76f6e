/*
 * Holds a Messenger to a bound service and sends it a request as soon as the binding completes,
 * with a local reply Messenger attached. Replies arrive on the main looper and are passed as a
 * Bundle to whatever Contract the owner set. isConnected reports whether a service Messenger is
 * currently held; it is cleared when the service disconnects.
 */
package com.samsung.android.watch.watchface.companionhelper.actionbind;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.samsung.android.watch.watchface.companionhelper.WFLog;

public class ActionBindServiceConnection implements ServiceConnection {
    private static final String TAG = "ActionBindServiceConnection";
    /**
     * Used as the what field of every request message this class sends.
     */
    private static final int DATA_CODE = 100;

    private Messenger service;

    public interface Contract {
        void handleMessage(Bundle data);
    }

    /**
     * Replaced by each setContract call, so only the last owner to set it receives replies.
     */
    private Contract contract;

    public void setContract(Contract contract) {
        this.contract = contract;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
        WFLog.d(TAG, "onServiceConnected " + name);
        service = new Messenger(iBinder);
        // Sending here means each new binding issues one request without the owner calling
        // sendMessage.
        sendMessage();
    }

    public void sendMessage() {
        // Before connection or after a disconnect there is no Messenger, so the call does nothing
        // and the request is not kept for later.
        if(service == null){
            return;
        }
        Message message = Message.obtain(null, DATA_CODE, 0, 0);
        // Lets the service answer through this object's main-looper handler.
        message.replyTo = replyTo;
        try {
            service.send(message);
        } catch (RemoteException e) {
            // A failed send is only printed and is not retried.
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        WFLog.d(TAG, "onServiceDisconnected " + name);
        service = null;
    }

    /**
     * Built on the main looper, so the contract callback always runs on the main thread.
     */
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            WFLog.d(TAG, "handleMessage " + msg.toString());
            Bundle bundle = msg.getData();
            // Messages without data, or those that arrive before any contract is set, go to the
            // base Handler.
            if (bundle != null && ActionBindServiceConnection.this.contract != null) {
                ActionBindServiceConnection.this.contract.handleMessage(bundle);
            } else {
                super.handleMessage(msg);
            }
        }
    });

    public boolean isConnected() {
        return service != null;
    }
}
