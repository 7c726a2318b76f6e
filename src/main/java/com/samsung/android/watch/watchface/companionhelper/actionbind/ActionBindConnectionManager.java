/*
 * Keeps one ActionBindServiceConnection per action string in a lazily created, process-wide
 * instance. Callers asking for the same action share that connection until it is released.
 */
package com.samsung.android.watch.watchface.companionhelper.actionbind;

import com.samsung.android.watch.watchface.companionhelper.WFLog;

import java.util.HashMap;
import java.util.Map;

public class ActionBindConnectionManager {

    private static final String TAG = "ActionBindConnectionManager";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ActionBindConnectionManager instance;

    public static ActionBindConnectionManager getInstance() {
        if (instance == null) {
            WFLog.d(TAG, "create instance ");
            instance = new ActionBindConnectionManager();
        }
        return instance;
    }

    /**
     * Keyed by the action string, with at most one connection per action.
     */
    private final Map<String, ActionBindServiceConnection> actionBindServiceConnections = new HashMap<>();

    /**
     * Repeated calls with the same action return the same object until releaseServiceConnection
     * removes it. The next call after that builds a fresh one.
     */
    public ActionBindServiceConnection getServiceConnection(String action) {
        ActionBindServiceConnection connection = actionBindServiceConnections.get(action);
        if (connection == null) {
            WFLog.d(TAG, "create connection for " + action);
            connection = new ActionBindServiceConnection();
            actionBindServiceConnections.put(action, connection);
        }
        return connection;
    }

    /**
     * Only drops the map entry. Anything still holding the old connection keeps using it.
     */
    public void releaseServiceConnection(String action) {
        WFLog.d(TAG, "releaseServiceConnection: " + action);
        actionBindServiceConnections.remove(action);
    }
}
