/*
 * Opens BLE door locks. It scans for devices whose names pass the configured filters and, on a
 * background executor, matches them against the mappings saved in SharedPreferences. It checks
 * access rules and the time window, then connects over GATT and writes an open command made from
 * the device's token run through AesEncryption with the device key. The scan callback fills the
 * shared set list; handleData polls it and moves matches into selectList; handleScanDevice checks
 * one device and connectDevice starts the chain discover services, read token, write command,
 * close. For type "0601" a second round writes a 0x02 command and reads the battery level. The
 * flags isToSet, isReadElectric and isOpenUnlock decide which phase the shared read and write
 * callbacks serve. initBleManager must run first, because it fills the static fields every other
 * method uses.
 */
package com.landanor.guosimsdktwo.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.landanor.guosimsdktwo.until.ComparisonUtil;
import com.landanor.guosimsdktwo.until.SavaSharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Most state is static and belongs to the single instance. bleCallBack may be null; each
 * notification is guarded by a null check or is reached only when it is non-null.
 */
public class BleManager {

    private BleCallBack bleCallBack;//回调信息
    /**
     * Written by the scan callback on the Bluetooth thread and read by the executor thread.
     * CopyOnWriteArraySet lets the executor iterate while the callback keeps adding.
     */
    private static Set<Devices> list;
    /**
     * selectList collects the devices that matched a saved mapping in one polling round. canList
     * is the fallback source handleData uses when no mapped device turns up.
     */
    private static List<Devices> canList, selectList;
    private static volatile BleManager bleManager;
    /**
     * Both come from BleResource in initBleManager and are never reassigned afterwards.
     */
    private static BluetoothAdapter blueadapter;
    private static BluetoothManager bluetoothManager;
    private static Context context;
    private ExecutorService scanExecutor;
    /**
     * Kept so stopLeScan can unregister the same callback instance that startLeScan registered.
     * Each getDevices or getDesignatedDevices call replaces it.
     */
    private BluetoothAdapter.LeScanCallback LeScan;
    /**
     * Bound to the Looper of the thread that builds the singleton. It runs the delayed close, and
     * removeCallbacksAndMessages(null) on it also cancels a pending close.
     */
    private Handler uiHandler = new Handler();//处理回调
    /**
     * Returned by connectGatt; it is closed before each new scan starts.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * The last connection reported to onConnectionStateChange; cleanData closes it and sets it to
     * null.
     */
    private static BluetoothGatt gatt;
    /**
     * Stops a second scan from starting while one is running. cleanData and the last polling round
     * set it back to false.
     */
    private boolean isLeScan = false;//是否扫描
    /**
     * isOpenUnlock is true during the open phase, so write callbacks report success or fail.
     * isToSet sends reads to the follow-up handler, and isReadElectric marks that the next read is
     * the battery level.
     */
    private boolean isToSet = false, isReadElectric = false, isOpenUnlock = true;//过滤重复的回调函数


    /**
     * Comma-joined names already added in this scan. The duplicate check uses contains, which is a
     * substring test on this string.
     */
    private String bleDeviceTag = "";//保存需要的设备
    /**
     * The device reported by the write callbacks and the battery alert. getReadValue sets it, and
     * closeBle clears it.
     */
    private Devices callbackDevice;
    /**
     * Allows a single rescan after connection status 133; each public scan entry point resets it
     * to 0.
     */
    private int tagErr133 = 0;
    /**
     * Makes handleScanDevice call connectDevice at most once per scan. getDevices and
     * getDesignatedDevices reset it.
     */
    private boolean conectTag = false;

    /**
     * Parses the start and end times in thinkTime using the default time zone. Saved times must
     * use this exact pattern.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * 初始化 获得上下文和蓝牙适配器
     */
    public static BleManager initBleManager(Context context) {
        // Double-checked locking on the volatile field. The static fields are set before the
        // instance is published, so any thread that sees a non-null bleManager also sees them.
        if (bleManager == null) {
            synchronized (BleManager.class) {
                if (bleManager == null) {
                    bluetoothManager = BleResource.init(context).getBluetoothManager();
                    blueadapter = BleResource.init(context).getBlueadapter();
                    // The stored context is later cast to Activity for permission requests on API
                    // 23 and up, so it must be an Activity whenever that path can run.
                    BleManager.context = context;
                    list = new CopyOnWriteArraySet<>();
                    canList = new ArrayList<>();
                    selectList = new ArrayList<>();
                    bleManager = new BleManager();
                }
            }
        }
        // Later calls return the first instance and ignore their context argument.
        return bleManager;
    }


    /**
     * @param bleCallBack 回调
     */
    public void initCallaback(BleCallBack bleCallBack) {
        // Passing null silences notifications. With no callback, handleData connects straight to
        // the last matched device instead of offering a list.
        this.bleCallBack = bleCallBack;
    }


    /**
     * 扫描附近的设备
     */
    @SuppressLint("WrongConstant")
    public void openNearbyDevice() {
        // A fresh user-started scan gets back its one retry after status 133.
        tagErr133 = 0;
        // With the adapter off, only notOpenBle is sent and no scan starts.
        if (!isBleOpen()) {
            Log.i("扫描到设备", "当前蓝牙没有开启");
            if (bleCallBack != null) {
                bleCallBack.notOpenBle();
            }
            return;
        }
        // Runtime permissions are checked only from API 23. Below that, the install-time grants
        // are assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //判断是否有权限
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //申请权限
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH}, 1);
                // When coarse location is missing, no scan starts in this call. The request is
                // issued again if the system says a rationale should be shown, and the caller must
                // call this method again after the user grants it.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH}, 1);
                } else {
                    Log.i("没有有权限", ".......");
                }
            } else {
                //权限已经给了
                Log.i("获得权限有权限", ".......");
                if (bleCallBack != null) {
                    // openLocking is sent before the scan starts, even when a scan is already
                    // running.
                    bleCallBack.openLocking();
                }
                // While a scan runs, a repeated call only resends openLocking.
                if (!isLeScan) {
                    getDevices();
                    isLeScan = true;
                }
            }
        } else {
            //6.0以下的版本
            if (bleCallBack != null) {
                // Same flow without a permission check, since these versions grant permissions at
                // install time.
                bleCallBack.openLocking();
            }
            if (!isLeScan) {
                getDevices();
                isLeScan = true;
            }
        }
    }


    /**
     * 进行蓝牙扫描
     *
     * @param deviceId 指定的设备
     */
    @SuppressLint("WrongConstant")
    public void openDesignatedDevice(String deviceId) {
        // Same as openNearbyDevice, but the scan accepts only the device whose name equals
        // deviceId.
        tagErr133 = 0;
        if (!isBleOpen()) {
            Log.i("扫描到设备", "当前蓝牙没有开启");
            if (bleCallBack != null) {
                bleCallBack.notOpenBle();
            }
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //判断是否有权限
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //申请权限
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH}, 1);
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH}, 1);
                } else {
                    Log.i("没有有权限", ".......");
                }
            } else {
                //权限已经给了
                Log.i("获得权限有权限", ".......");
                if (bleCallBack != null) {
                    bleCallBack.openLocking();
                }
                if (!isLeScan) {
                    // isLeScan is set only after getDesignatedDevices returns. That method starts
                    // the scan and the polling executor without waiting.
                    getDesignatedDevices(deviceId);
                    isLeScan = true;
                }
            }
        } else {
            //6.0以下的版本
            if (bleCallBack != null) {
                bleCallBack.openLocking();
            }
            if (!isLeScan) {
                getDesignatedDevices(deviceId);
                isLeScan = true;
            }
        }
    }



    /**
     * 扫描所有可见的门锁设备
     */
    public void getDevices() {

        // Drops the previous GATT connection before scanning again. Retries from
        // onConnectionStateChange reach this path through getDesignatedDevices.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        // Resets the per-scan name list and the connect-once flag.
        bleDeviceTag = "";
        conectTag = false;
        // The callback only fills list. handleData, started right after startLeScan, polls list on
        // its own thread and decides what to connect.
        LeScan = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
                // Devices that advertise no name give null here and are skipped.
                String name = bluetoothDevice.getName();
                if (name != null) {
                    // A name passes if it contains either configured filter string.
                    if (name.contains(BleConfigurationParameter.SCREENBLE) || name.contains(BleConfigurationParameter.SCREENBLE1)) {
                        if (bleDeviceTag.contains(name)) {
                            return;//过滤名字重复的
                        }
                        // The onLeScan arguments are the RSSI (i) and the raw scan record (bytes);
                        // both are passed to the new Devices.
                        Devices devices = Devices.addDevice(name, bluetoothDevice.getAddress(), bytes, i, bluetoothDevice);
                        list.add(devices);
                        if (!bleDeviceTag.contains(name)) {
                            bleDeviceTag = bleDeviceTag + "," + name;
                        }
                    }
                }
            }
        };
        //开启扫描
        blueadapter.startLeScan(LeScan);
        //处理数据
        handleData();
    }


    /**
     * 扫描指定的设备
     *
     * @param deviceId 指定的设备ID
     */
    public void getDesignatedDevices(String deviceId) {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        bleDeviceTag = "";
        conectTag = false;
        // Each retry after a failed connection builds a new callback and a new polling executor
        // through this method.
        LeScan = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
                String name = bluetoothDevice.getName();
                if (name != null) {
                    //添加扫描到设备
                    if (name.equals(deviceId) && (name.contains(BleConfigurationParameter.SCREENBLE) || name.contains(BleConfigurationParameter.SCREENBLE1))) {
                        if (bleDeviceTag.contains(name)) {
                            return;//过滤名字重复的
                        }
                        Log.i("添加扫描到的设备", "指定的设备ID：" + deviceId + ",扫描到的设备ID：" + name);
                        Devices devices = Devices.addDevice(name, bluetoothDevice.getAddress(), bytes, i, bluetoothDevice);
                        if (!bleDeviceTag.contains(name)) {
                            bleDeviceTag = bleDeviceTag + "," + name;
                            // Here the add to list sits inside the name check, so each name enters
                            // list once per scan.
                            list.add(devices);
                        }
                    }
                }
                // Logged on every scan callback, including for devices that do not match.
                Log.i("扫描到的设备ID列表：", "list.size+++++++" + list.size());
            }
        };
        //开启扫描
        blueadapter.startLeScan(LeScan);
        //处理数据
        handleData();
    }




    /**
     * 处理扫描数据
     */
    public void handleData() {
        /**
         * 获取保存的映射列表
         */
        final List<Mapping> savaData = SavaSharedPreferences.init(context).getSaveMapping("guosim-devices");
        // A new executor is made on each call, and the field keeps only the latest one; cleanData
        // shuts that one down. The mappings read above are loaded once, so changes saved during
        // polling are not seen.
        scanExecutor = Executors.newSingleThreadExecutor();
        scanExecutor.execute(new Runnable() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.N)
            public void run() {
                // Polls up to QUEUENUMBER rounds with a QUEUETIME ms sleep before each, so the
                // longest wait before notFoundDevcie is about QUEUENUMBER × QUEUETIME ms.
                for (int i = 0; i < BleConfigurationParameter.QUEUENUMBER; i++) {
                    try {
                        Log.i("handleData", "循环第" + i + "次");
                        Thread.sleep(BleConfigurationParameter.QUEUETIME);// 120毫秒延时
                    } catch (InterruptedException e) {
                        // An interrupt, such as from shutdownNow in cleanData, stops the scan and
                        // closes the static gatt. The round still goes on to inspect list.
                        cleanData();
                        e.printStackTrace();
                    }
                    Log.i("handleData", "扫描到蓝牙设备:" + list.size());
                    // Each scanned device is looked up in the saved mappings by its advertised
                    // name.
                    for (Devices devices : list) {
                        Mapping mapping = Mapping.findMappingByDeviceId(savaData, devices.getName());
                        //映射是否保存 并且设备是否能用
                        if (mapping != null && (mapping.getKey_types() == null || mapping.getKey_types().charAt(1) == '1')) {
                            selectList.add(devices);
                            Log.i("selectList:", "selectList.size:::" + selectList.size());
                        }
                    }
                    int selectSize = selectList.size();
                    if (selectSize != 0) {
                        // Stops the scan and this executor, and empties list so the next scan
                        // starts fresh.
                        cleanData();
                        list.clear();
                        Log.i("selectSize != 0", "selectList.size= " + selectList.size() + " bleCallBack= " + (bleCallBack == null) + "list.size=" + list.size());
                        // With no callback or exactly one match, it connects to the last matched
                        // device. With several matches it hands a copy to scanningDevcies, because
                        // selectList is cleared right after.
                        if (bleCallBack == null || selectSize == 1) {
                            //只有一个设备或者没有回调，直接连接
                            Log.i("扫描一个设备", selectList.get(selectSize - 1).getName());
                            // setUpDevice copies key, times and binding flags from the mappings;
                            // handleScanDevice needs them for its checks.
                            setUpDevice(selectList);
                            handleScanDevice(selectList.get(selectSize - 1));
                        } else {
                            Log.i("扫描多个设备", "bleCallBack == null && selectSize != 1+扫描多个设备：");
                            setUpDevice(selectList);
                            bleCallBack.scanningDevcies(new ArrayList<>(selectList));
                        }
                        // Clearing selectList and breaking ends polling after the first round that
                        // finds any match.
                        selectList.clear();
                        break;
                    } else {
                        //一个设备都找不到
                        if (list.size() == 0 && canList.size() > 0 && i == BleConfigurationParameter.GETCACHETIME) {
                            cleanData();
                            //默认使用最后一个进行连接
                            Devices devices = canList.get(canList.size() - 1);
                            devices.setNew(true);
                            handleScanDevice(devices);
                            list.clear();
                            Log.i("扫描结束，也没有缓存", "扫描5次最后一个关闭资源");
                            break;
                        }
                        // In the last round with no match, the scan stops, isLeScan is reset so a
                        // new scan may start, and notFoundDevcie is sent.
                        if (i == BleConfigurationParameter.QUEUENUMBER - 1) {
                            blueadapter.stopLeScan(LeScan);
                            isLeScan = false;
                            cleanData();
                            if (bleCallBack != null) {
                                bleCallBack.notFoundDevcie();
                            }
                            Log.i("扫描结束", "当扫描到最后一个关闭资源");
                            break;
                        }
                    }
                }
            }

        });
    }




    /**
     * 一个设备的扫描结果
     *
     * @param device 只扫描一个设备
     */
    public void handleScanDevice(Devices device) {
        // May run on the polling thread. Checks run in order: availability, IMSI binding, phone
        // binding, then the time window. Each failure notifies, calls cleanData and removes
        // pending uiHandler posts, including a delayed closeBle.
        selectList.clear();
        canList.clear();
        //回调错误
        if (!device.getAvailable()) {
            if (bleCallBack != null) {
                bleCallBack.notAvailable(device.nickname);
            }
            cleanData();
            uiHandler.removeCallbacksAndMessages(null);
            return;
        }
        //是否需要校验绑定信息
        if (device.getUseNeedReceive()) {
            if (device.isNeedBindImsi()) {
                if (!ComparisonUtil.comparisonImsi(device.getBindImsi())) {
                    if (bleCallBack != null) {
                        bleCallBack.infoMatchErr(device);
                    }
                    cleanData();
                    uiHandler.removeCallbacksAndMessages(null);
                    return;
                }
            }
            if (device.isNeedBindPhone()) {
                if (!ComparisonUtil.comparisonPhone(device.getBindPhone())) {
                    if (bleCallBack != null) {
                        bleCallBack.infoMatchErr(device);
                    }
                    cleanData();
                    uiHandler.removeCallbacksAndMessages(null);
                    return;
                }
            }
        }
        //时间判断
        switch (thinkTime(device.getStartTime(), device.getEndTime())) {
            // Only these three results stop the flow. PERMANENT and VALID fall through the switch
            // to connecting.
            case BleConfigurationParameter.NONARRI:
                if (bleCallBack != null) {
                    bleCallBack.isArrivalOpeningTime(device.getStartTime());
                }
                cleanData();
                uiHandler.removeCallbacksAndMessages(null);
                return;
            case BleConfigurationParameter.OVERDUE:
                if (bleCallBack != null) {
                    bleCallBack.overdue(device.getEndTime());
                }
                cleanData();
                uiHandler.removeCallbacksAndMessages(null);
                return;
            case BleConfigurationParameter.TIMEERROR:
                if (bleCallBack != null) {
                    bleCallBack.timeError(device.getStartTime(), device.getEndTime());
                }
                cleanData();
                uiHandler.removeCallbacksAndMessages(null);
                return;
        }
        //打开连接
        Log.i("设备有效", "deviceName=" + device.getName() + "conectTag=" + conectTag);
        // conectTag blocks a second connect in the same scan, for example when both the polling
        // result and a caller's choice reach this method.
        if (!conectTag) {
            connectDevice(device);
            conectTag = true;
        }
    }


    /**************************************************蓝牙连接**********************************************************/



    /**
     * 连接蓝牙设备
     *
     * @param device 要连接的设备
     */
    private void connectDevice(final Devices device) {
        // autoConnect false asks for a direct connection. Every later step of the open flow runs
        // in these callbacks, on a Binder thread, not on uiHandler's thread.
        bluetoothGatt = device.bluetoothDevice.connectGatt(context, false, new BluetoothGattCallback() {
            /**
             * @param gatt 连接到了那个设备
             * @param status 蓝牙的状态值
             * @param newState 蓝牙连接状态的值
             */
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                Log.i("连接设备：", "gatt=" + gatt + "status=" + status + "newState=" + newState);
                super.onConnectionStateChange(gatt, status, newState);
                // Stored statically so cleanData can close this connection from any path.
                BleManager.gatt = gatt;
                // Only status is tested here, not newState. A success status starts service
                // discovery, whose callback continues in getServices.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.i("扫描到设备", "连接成功" + status);
                    gatt.discoverServices();
                } else {
                    gatt.close();
                    // Status 19 always rescans for the same device by name without using the 133
                    // allowance. Status 133 rescans once per user-started scan because tagErr133
                    // becomes 1. Any other status reports fail with BLESTATE followed by the
                    // decimal status, for example BLESTATE + "8".
                    if (status == 19) {
                        getDesignatedDevices(device.name);
                    } else if (status == 133 && tagErr133 == 0) {
                        tagErr133 = 1;
                        getDesignatedDevices(device.name);
                    } else {
                        if (bleCallBack != null) {
                            Log.i("开锁失败", "tagErr=" + tagErr133);
                            bleCallBack.fail(device, BleConfigurationParameter.BLESTATE + status);
                            // pushRecord gets code 2 on every failure path and code 1 after a
                            // success callback.
                            DevicesData.pushRecord(device.getName(), 2, context);
                        }
                        uiHandler.removeCallbacksAndMessages(null);
                    }
                }
            }

            /**
             * @param gatt 发现了哪些服务的参数
             * @param status 发现了哪些服务的状态值
             */
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                Log.i("发现系统服务的回调：", "gatt=" + gatt + "status=" + status);
                // getServices reads the TOKEN characteristic; that read comes back in
                // onCharacteristicRead.
                getServices(gatt, status, device);
            }

            /**
             * @param gatt 具体的蓝牙数据参数
             * @param characteristic 特征值
             * @param status 状态值
             */
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Log.i("读取数据的值都在这里回调：", "gatt=" + gatt + "status=" + status + "characteristic=" + characteristic);
                super.onCharacteristicRead(gatt, characteristic, status);
                // isToSet is false during the open phase, so the first token read goes to
                // getReadValue. bleToSetAndReadElectric sets it for the follow-up reads.
                if (isToSet) {
                    //读电量 或者 写token进行设置
                    readElectricOrWriteTokenToSet(gatt, characteristic, status, device);
                } else {
                    getReadValue(gatt, characteristic, status, device);//从token 里面取出值并进行传输
                }
            }

            /**
             * @param gatt 具体的蓝牙数据参数
             * @param characteristic 特征值
             * @param status 状态值
             */
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Log.i("写数据的值都在这里回调：", "gatt=" + gatt + "status=" + status + "characteristic=" + characteristic);
                super.onCharacteristicWrite(gatt, characteristic, status);
                Log.i("扫描到设备", "发送开锁命令回调" + status);
                // In the open phase a success write sends success and records code 1. Type "0601"
                // goes on to the follow-up round; other types close after 200 ms.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (bleCallBack != null && isOpenUnlock) {
                        bleCallBack.success(callbackDevice);
                        DevicesData.pushRecord(device.getName(), 1, context);
                    }
                    if ("0601".equals(device.getDeviceType())) {
                        // Follow-up trace: isToSet false leads to a token read, a 0x02 write and
                        // isReadElectric true. That write's success comes back here with
                        // isOpenUnlock false, so no second success is sent. The next call then
                        // reads READELECTRIC.
                        bleToSetAndReadElectric(gatt, status);//进行设置并读取电量
                    } else {
                        closeBle(gatt);//开锁的时候关闭
                    }
                } else {
                    // A failed open write reports fail and records code 2. A failed follow-up
                    // write resets all three flags to their open-phase values and closes.
                    if (bleCallBack != null && isOpenUnlock) {
                        bleCallBack.fail(callbackDevice, "写入值失败");
                        DevicesData.pushRecord(device.getName(), 2, context);
                    } else {
                        isToSet = false;
                        isReadElectric = false;
                        isOpenUnlock = true;
                        closeBle(gatt);
                    }
                }
            }
        });
    }


    /**
     * 读取token然后进行连接
     */
    private void getReadValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, Devices device) {
        // Handles the token read of the open phase; device must already carry its key from
        // setUpDevice.
        Log.i("读取到的数据ogg：", "gatt=" + gatt + "status=" + status + "characteristic=" + characteristic + "Devices name=" + device.getName());
        if (status == BluetoothGatt.GATT_SUCCESS) {
            final byte[] value = characteristic.getValue();
            Log.i("value:", Arrays.toString(value));
            List<Mapping> savaData = SavaSharedPreferences.init(context).getSaveMapping("guosim-devices");
            Log.i("savaData:", String.valueOf(savaData.size()));
            // If no mappings are saved or the device has no key, it disconnects, closes and
            // reports DELETEDEVICE without writing anything.
            if (savaData == null || savaData.size() == 0) {
                gatt.disconnect();
                gatt.close();
                if (bleCallBack != null) {
                    Log.i("bleCallBack!=null", "开锁失败");
                    bleCallBack.fail(device, BleConfigurationParameter.DELETEDEVICE);
                    DevicesData.pushRecord(device.getName(), 2, context);
                }
                uiHandler.removeCallbacksAndMessages(null);
                return;
            }
            if (device.getKey() == null) {
                gatt.disconnect();
                gatt.close();
                if (bleCallBack != null) {
                    Log.i("bleCallBack!=null", "开锁失败");
                    bleCallBack.fail(device, BleConfigurationParameter.DELETEDEVICE);
                    DevicesData.pushRecord(device.getName(), 2, context);
                }
                uiHandler.removeCallbacksAndMessages(null);
                return;
            }
            // The token bytes just read go through AesEncryption.encrypt with the device key, and
            // the result forms the open command body.
            byte[] bytes = AesEncryption.encrypt(value, device.getKey());
            BluetoothGattService service = gatt.getService(UUID.fromString(BleConfigurationParameter.SERVICES));
            Log.i("BluetootService", String.valueOf(service));
            if (service != null) {
                BluetoothGattCharacteristic characteristic1 = service.getCharacteristic(UUID.fromString(BleConfigurationParameter.OPENLOCK));
                // getOpenLockData puts 0x01 before the encrypted bytes, so [a, b] becomes [0x01,
                // a, b]. The write result arrives in onCharacteristicWrite.
                characteristic1.setValue(getOpenLockData(bytes));
                gatt.writeCharacteristic(characteristic1);
            }
            Log.i("callbackDevice:", device.getName());
            // Set here so the write callback and the battery alert report this device.
            callbackDevice = device;
        } else {
            Log.i("扫描到设备", "读取失败" + status);
            gatt.close();
            if (bleCallBack != null) {
                bleCallBack.fail(device, BleConfigurationParameter.DEVICEINFO);
                DevicesData.pushRecord(device.getName(), 2, context);
            }
            uiHandler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * Runs after discovery. It looks up the SERVICES service and reads its TOKEN characteristic,
     * which moves the flow to onCharacteristicRead.
     */
    private void getServices(BluetoothGatt gatt, int status, Devices device) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.i("获得服务成功", String.valueOf(status));
            BluetoothGattService gattService = gatt.getService(UUID.fromString(BleConfigurationParameter.SERVICES));
            // The retry repeats the same lookup on the same gatt.
            if (gattService == null) {
                gattService = gatt.getService(UUID.fromString(BleConfigurationParameter.SERVICES));
            }
            BluetoothGattCharacteristic characteristic = null;
            if (gattService != null) {
                characteristic = gattService.getCharacteristic(UUID.fromString(BleConfigurationParameter.TOKEN));
            } else {
                Log.i("扫描到设备", "读取token 失败" + status);
                // Without the service, it closes and reports DEVICEINFO.
                gatt.close();
                if (bleCallBack != null) {
                    bleCallBack.fail(device, BleConfigurationParameter.DEVICEINFO);
                    DevicesData.pushRecord(device.getName(), 2, context);
                }
                uiHandler.removeCallbacksAndMessages(null);
            }
            if (characteristic != null) {
                gatt.readCharacteristic(characteristic);
            }
        } else {
            // Failed discovery reports SECVER followed by the decimal status.
            gatt.close();
            if (bleCallBack != null) {
                bleCallBack.fail(device, BleConfigurationParameter.SECVER + status);
                DevicesData.pushRecord(device.getName(), 2, context);
            }
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 关闭停止扫描
     */
    public void cleanData() {
        // Callable from any thread, including the polling thread itself. shutdownNow interrupts
        // that thread's sleep. It closes the static gatt but not the bluetoothGatt field.
        Log.i("扫描到设备", "扫描到设备关闭队列");
        // stopLeScan runs only once a scan callback has been created, which also clears isLeScan.
        if (LeScan != null) {
            isLeScan = false;
            blueadapter.stopLeScan(LeScan);
        }
        if (scanExecutor != null) {
            scanExecutor.shutdown();
            scanExecutor.shutdownNow();
        }
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    /**
     * @return 蓝牙是否开启
     */
    public boolean isBleOpen() {
        // Needs initBleManager to have run, or blueadapter is null.
        return blueadapter.isEnabled();
    }

    /**
     * 获得锁数据
     */
    private byte[] getOpenLockData(byte[] bytes) {
        // Builds the open command: 0x01 then the encrypted token. Three input bytes give four
        // output bytes.
        byte[] send_data = new byte[bytes.length + 1];
        send_data[0] = 0x01;
        for (int i = 0; i < bytes.length; i++) {
            send_data[i + 1] = bytes[i];
        }
        return send_data;
    }

    /**
     * 获得发送设置命令
     */
    private byte[] getToSetData(byte[] bytes) {
        // Builds the set command: 0x02 then the encrypted token, the same layout as
        // getOpenLockData.
        byte[] send_data = new byte[bytes.length + 1];
        send_data[0] = 0x02;
        for (int i = 0; i < bytes.length; i++) {
            send_data[i + 1] = bytes[i];
        }
        return send_data;
    }

    /**
     * 判断时间
     *
     * @param StartTime 设备的开始时间
     * @param EndTime   设备的结束时间
     */
    private int thinkTime(String StartTime, String EndTime) {
        // Returns TIMEERROR when either time is missing, and PERMANENT when the end is the fixed
        // far-future string. Otherwise it compares now against both times.
        if (StartTime == null || EndTime == null) {
            return BleConfigurationParameter.TIMEERROR;
        }
        if (EndTime.equals("9999-01-01 00:00:00")) {
            return BleConfigurationParameter.PERMANENT;//有效
        }
        long Stimestamp = 0, Etimestamp = 0;
        try {
            Stimestamp = format.parse(StartTime).getTime();//开始时间
            Etimestamp = format.parse(EndTime).getTime();//结束时间
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long newTime = System.currentTimeMillis();

        // Both comparisons are strict, so a current time exactly equal to the start or the end
        // falls through to VALID.
        if (newTime < Stimestamp) {
            return BleConfigurationParameter.NONARRI;//尚未开始时间
        }
        if (newTime > Etimestamp) {
            return BleConfigurationParameter.OVERDUE;//时间结束
        }
        if (Stimestamp < newTime && newTime < Etimestamp) {
            return BleConfigurationParameter.VALID;//在时间内
        }
        return BleConfigurationParameter.VALID;//在时间内
    }


    /**
     * 设置设备信息
     */
    public void setUpDevice(List<Devices> deviceList) {
        // For each device, every mapping whose device_id equals the device name copies its fields,
        // so when several match, the last one wins. Devices with no match keep their earlier
        // values.
        List<Mapping> savaData = SavaSharedPreferences.init(context).getSaveMapping("guosim-devices");
        if (savaData != null && savaData.size() > 0) {
            for (Devices devices : deviceList) {
                for (int i = 0; i < savaData.size(); i++) {
                    Mapping mapping = savaData.get(i);
                    if (mapping.getDevice_id().equals(devices.getName())) {
                        devices.setKey(mapping.getDevice_key());
                        devices.setNickname(mapping.getDevice_name());
                        devices.setStartTime(mapping.getStart_time());
                        devices.setEndTime(mapping.getExpire_time());
                        devices.setAvailable(mapping.getAvailable());
                        devices.setDeviceType(mapping.getType_code());
                        devices.setUseNeedReceive(mapping.isUseNeedReceive());
                        devices.setBindImsi(mapping.getBindImsi());
                        devices.setBindPhone(mapping.getBindPhone());
                        devices.setNeedBindImsi(mapping.isNeedBindImsi());
                        devices.setNeedBindPhone(mapping.isNeedBindPhone());
                    }
                }
            }
        }
    }

    /**
     * 设置token
     */
    private void bleToSetAndReadElectric(BluetoothGatt gatt, int status) {
        // Clearing isOpenUnlock first keeps later write callbacks from sending success again. The
        // first call reads TOKEN and sets isToSet; the second, with isToSet true, reads
        // READELECTRIC.
        isOpenUnlock = false;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            //服务
            BluetoothGattService gattService;
            //特征值
            BluetoothGattCharacteristic characteristic = null;
            // isToSet is true only after the token read in the else branch was issued, so this
            // branch is the second step.
            if (isToSet) {//读取电量
                gattService = gatt.getService(UUID.fromString(BleConfigurationParameter.SERVICES));
                if (gattService == null) {
                    gattService = gatt.getService(UUID.fromString(BleConfigurationParameter.SERVICES));
                }
                if (gattService != null) {
                    characteristic = gattService.getCharacteristic(UUID.fromString(BleConfigurationParameter.READELECTRIC));
                }
                if (characteristic != null) {
                    gatt.readCharacteristic(characteristic);
                }
            } else {//读取token进行设置
                gattService = gatt.getService(UUID.fromString(BleConfigurationParameter.SERVICES));
                if (gattService == null) {
                    gattService = gatt.getService(UUID.fromString(BleConfigurationParameter.SERVICES));
                }
                if (gattService != null) {
                    characteristic = gattService.getCharacteristic(UUID.fromString(BleConfigurationParameter.TOKEN));
                }
                if (characteristic != null) {
                    gatt.readCharacteristic(characteristic);
                    isToSet = true;
                }
            }

        } else {
            // A failed status closes without changing the flags.
            closeBle(gatt);
        }
    }

    /**
     * 读电量或者写token
     */
    private void readElectricOrWriteTokenToSet(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, Devices device) {
        // Battery read: the value's hex string is parsed in base 16. If that string is "01a4", the
        // value is 420 and no alert is sent; "01a3" gives 419, which is below 420 and sends
        // batteryLowAlert.
        if (isReadElectric) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final byte[] value = characteristic.getValue();
                int intValue = Integer.parseInt(ConversionCharacter.bytesToHexString(value), 16);
                if (intValue < 420) {
                    if (bleCallBack != null) {
                        bleCallBack.batteryLowAlert(callbackDevice.getName());
                    }
                }
                DevicesData.pushDeviceBattery(device.getName(), intValue, context);
                Log.e("读取电量：", Arrays.toString(value) + "============" + intValue);
                // Resets all three flags to the open-phase state before closing, so the next
                // connection starts a clean open flow.
                isToSet = false;
                isReadElectric = false;
                isOpenUnlock = true;
                closeBle(gatt);
            } else {
                Log.i("读电量", "读取失败" + status);
                isToSet = false;
                isReadElectric = false;
                isOpenUnlock = true;
                closeBle(gatt);
            }
        } else {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Token read of the follow-up: the token is encrypted with the device key and
                // written as a 0x02 command to the same OPENLOCK characteristic.
                byte[] bytes = AesEncryption.encrypt(characteristic.getValue(), device.getKey());
                BluetoothGattService service = gatt.getService(UUID.fromString(BleConfigurationParameter.SERVICES));
                if (service != null) {
                    BluetoothGattCharacteristic characteristic1 = service.getCharacteristic(UUID.fromString(BleConfigurationParameter.OPENLOCK));
                    characteristic1.setValue(getToSetData(bytes));
                    gatt.writeCharacteristic(characteristic1);
                }
                // Marks that the next read, started after this write succeeds, carries the battery
                // level.
                isReadElectric = true;
            } else {
                Log.i("再读token", "读取失败" + status);
                isToSet = false;
                isOpenUnlock = true;
                closeBle(gatt);
            }
        }
    }

    /**
     * 关闭蓝牙
     */
    private void closeBle(final BluetoothGatt gatt) {
        // Disconnects and closes after 200 ms on uiHandler's thread, then clears callbackDevice.
        // Any later removeCallbacksAndMessages(null) before then cancels this close.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gatt.disconnect();
                gatt.close();
                uiHandler.removeCallbacksAndMessages(null);
                gatt.close();
                callbackDevice = null;
            }
        }, 200);
    }

}
