package de.DORMETRO.erfasstterminal.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * Registered for ConnectivityManager.CONNECTIVITY_ACTION. Listeners hear of the connected state
 * when it changes; the first broadcast after registering (a sticky one) always tells it.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public interface NetworkStateReceiverListener {
        void networkAvailable();
        void networkUnavailable();
    }

    private final Set<NetworkStateReceiverListener> listeners = new HashSet<>();
    // null until the first broadcast
    private Boolean connected = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean nowConnected = SyncUtil.isNetworkAvailable(context);
        if (connected != null && connected == nowConnected) {
            return;
        }
        connected = nowConnected;
        for (NetworkStateReceiverListener listener : new HashSet<>(listeners)) {
            notifyState(listener);
        }
    }

    /**
     * A listener added after the first broadcast is told the known state at once.
     */
    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
        if (connected != null) {
            notifyState(listener);
        }
    }

    public void removeListener(NetworkStateReceiverListener listener) {
        listeners.remove(listener);
    }

    private void notifyState(NetworkStateReceiverListener listener) {
        if (connected) {
            listener.networkAvailable();
        } else {
            listener.networkUnavailable();
        }
    }
}
