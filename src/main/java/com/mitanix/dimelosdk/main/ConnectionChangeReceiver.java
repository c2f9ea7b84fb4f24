/*
 * The listener is installed with setNetworkRestoredListener; without one, a broadcast only updates
 * the connected flag on the instance.
 */
package com.mitanix.dimelosdk.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.utilities.DMXUtils;

/**
 * Reacts to connectivity broadcasts. It notifies the listener when connected and records the state
 * on the Mitanix instance.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    private NetworkRestoredListener networkRestoredListener;

    interface NetworkRestoredListener{
        void onNetworkRestored();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Broadcasts without extras are ignored, and connectivity is read from DMXUtils rather
            // than from the intent.
            if (intent.getExtras() != null) {
                boolean isConnected = DMXUtils.isNetworkAvailable(context);

                DimeLog.d("ConnectionChanged: is connected: " + isConnected);
                // The listener fires on each connected broadcast, not only on a change from
                // disconnected, while the instance is updated in both cases.
                if(this.networkRestoredListener != null && isConnected){
                    this.networkRestoredListener.onNetworkRestored();
                }
                Mitanix.getInstancePrivate(context).setIsDeviceConnected(isConnected);
            }
        }
    }

    /**
     * A later call replaces the previous listener, and null stops notifications.
     */
    public void setNetworkRestoredListener(NetworkRestoredListener listener){
        this.networkRestoredListener = listener;
    }
}
