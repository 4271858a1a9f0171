/*
 * Listener contract for adding a new lock: outcomes for success, a device already known to the
 * server, failure, scan timeout and no new device, plus the found device's name and GATT
 * connection.
 */
package com.landanor.guosimsdktwo.ble;

import android.bluetooth.BluetoothGatt;

public interface AddDeviceCallBack {
    //添加设备成功
    public void success(String name);
    //添加设备的时候,服务器查询到有这个设备的时候
    public void alikeDeviceId();
    //添加设备失败
    public void fail(String err);
    //增加设备时扫描超时,没发现新设备
    public void scanningDeviceTimeout();
    public void notNewDevice();
    //找到设备的时候返回名字和连接
    public void getKey(String name,BluetoothGatt bluetoothGatt);
}
