/*
 * Callback that NetBroadcastReceiver invokes with the active network type or -1.
 */
package com.landanor.guosimsdktwo.network;

public interface NetworkChange {
    //网络类型，没有网络时为-1
    public void change(int netType);
}
