/*
 * Turns each connectivity broadcast into one call on the NetworkChange set through setCallBack,
 * passing the active network's type or -1.
 */
package com.landanor.guosimsdktwo.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports the active network's type (ConnectivityManager.TYPE_*), or -1 when there is none, on each
 * connectivity change.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

    private NetworkChange networkChange;

    public void setCallBack(NetworkChange networkChange) {
        this.networkChange = networkChange;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (networkChange != null) {
            // A network that exists but is not connected also reports -1, so listeners see only
            // usable links; with no callback set the broadcast is dropped.
            networkChange.change(info != null && info.isConnected() ? info.getType() : -1);
        }
    }
}
