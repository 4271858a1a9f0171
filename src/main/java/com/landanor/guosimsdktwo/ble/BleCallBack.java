/*
 * Listener contract for an open-door attempt. The implementer learns the result, Bluetooth and
 * key-state problems, multiple scan hits, low battery and time-window issues, through Devices
 * objects, plain strings or a list.
 */
package com.landanor.guosimsdktwo.ble;

import java.util.List;

public interface BleCallBack {
    //开门成功
    public void success(Devices devices);
    //开门失败
    public void fail(Devices devices,String err);
    //找不到设备
    public void notFoundDevcie();
    //没有启动蓝牙
    public void notOpenBle();
    //钥匙不可用
    public void notAvailable(String msg);
    //扫描到多个设备
    public void scanningDevcies(List<Devices>list);
    //低电池
    public void batteryLowAlert(String msg);
    //信息匹配错误
    public void infoMatchErr(Devices devices);
    //开时时间错误，有效期需要提示用户
    public void timeError(String startTime,String endTime);
    //不在开门指定时间范围内
    public void isArrivalOpeningTime(String startTime);
    //正在开锁
    public void openLocking();
    //钥匙有效期过期标示
    public void overdue(String err);
}
