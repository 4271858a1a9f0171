/*
 * Shared constants for the Bluetooth lock code: user-facing error texts, scan and queue limits,
 * timings, the names of nearby locks, GATT UUID strings and integer codes for the open-time cases.
 */
package com.landanor.guosimsdktwo.ble;

public class BleConfigurationParameter {
    public static final String BLESTATE ="当前您的蓝牙异常请重启蓝牙";
    public static final String SECVER ="获得蓝牙服务异常";
    //当没有扫描到操作的蓝牙的时
    public static final String DELETEDEVICE ="您该设备可能已经被管理员删除";
    public static final String DEVICEINFO ="读取设备token设备";

    //扫描最大设备个数
    public static final int  QUEUENUMBER=40;
    //加入队列最大设备个数
    public static final int  ADDQUEUENUMBER=110;
    //队列执行间隔
    public static final int QUEUEHANDLEINTERVAL=150;
    //每条队列执行的时间
    public static final int QUEUETIME=120;
    //扫描超时时间
    public static final int SCANOVERTIME=3600;
    public static final int ADDDEVICESCANTIME=16000;
    //周边锁蓝牙名字
    public static final String SCREENBLE="Slock";
    /**
     * A second accepted lock name alongside SCREENBLE.
     */
    public static final String SCREENBLE1="Sk";
    //缓存数据刷新时间
    public static final int GETCACHETIME=5;
    //开锁时间最长
    public static final int OPENLOCKTIME=12500;

    /**
     * Seven 16-bit UUIDs, fff0 through fff6, each written out on the standard Bluetooth base UUID,
     * so only the 16-bit part differs between them.
     */
    public static final String SERVICES="0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String NEWDEVICE="0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String KEY="0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String OPENLOCK="0000fff3-0000-1000-8000-00805f9b34fb";
    public static final String TOKEN="0000fff4-0000-1000-8000-00805f9b34fb";
    public static final String READELECTRIC="0000fff5-0000-1000-8000-00805f9b34fb";
    public static final String ADD="0000fff6-0000-1000-8000-00805f9b34fb";
    //几种开门情况
    //时间错误
    public static final int TIMEERROR=0;
    //钥匙有效期
    public static final int OVERDUE=-1;
    public static final int NONARRI=-2;
    public static final int PERMANENT=1;
    public static final int VALID=2;
}
