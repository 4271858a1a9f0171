/*
 * Demo screen that wires the lock SDK to one button. On creation it asks DevicesData for the
 * user's device data and starts network-change broadcast handling. It then registers a BleCallBack
 * on the BleManager and only after that lets the openLock view call openNearbyDevice. Each
 * reported outcome becomes a long Toast, posted through uiHandler so that the UI call runs on the
 * main thread. onDestroy pairs the broadcast setup made in init with DevicesData.removeBordcast.
 */
package com.landanor.guosimsdktwo;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.landanor.guosimsdktwo.ble.BleCallBack;
import com.landanor.guosimsdktwo.ble.BleManager;
import com.landanor.guosimsdktwo.ble.Devices;
import com.landanor.guosimsdktwo.ble.DevicesData;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    private TextView openLock;
    /**
     * Built while the activity is constructed on the main thread, so it is bound to the main
     * looper. Every handler below posts through it instead of calling Toast directly, which keeps
     * the UI work on that thread whichever thread BleManager calls back on.
     */
    private Handler uiHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();
    }

    /**
     * The callback is registered before the click listener is attached, so any open attempt
     * started from the button already has a receiver for its result.
     */
    private void init() {
        openLock = findViewById(R.id.openLock);
        //获取设备数据
        DevicesData.getDeviceData("YOUR_USER_TOKEN", this);
        //初始化网络变化的广播接收
        DevicesData.initNetBoradcast(this);
        //初始化蓝牙管理类
        BleManager bleManager = BleManager.initBleManager(this);
        // One anonymous BleCallBack serves every outcome. Most handlers ignore their arguments and
        // show a fixed text; only notAvailable and scanningDevcies put callback data into the
        // message.
        bleManager.initCallaback(new BleCallBack() {
            @Override
            public void success(Devices devices) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "开门成功", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void fail(Devices devices, String err) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "开门失败", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void notFoundDevcie() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "开启设备超时", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void notOpenBle() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "请开启蓝牙", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void notAvailable(String err) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Appends the message passed in, so the user sees the reason alongside the
                        // fixed frozen-key text.
                        Toast.makeText(MainActivity.this, "钥匙被冻结：" + err, Toast.LENGTH_LONG).show();
                    }
                });
            }

            //扫描到多个设备
            @Override
            public void scanningDevcies(List<Devices> list) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Puts a comma after every name. Two devices named A and B give the count
                        // 2 followed by "names=A,B,", and an empty list gives count 0 with nothing
                        // after "names=".
                        StringBuffer stringBuffer = new StringBuffer();
                        for (Devices devices : list) {
                            stringBuffer.append(devices.getName() + ",");
                        }
                        Toast.makeText(MainActivity.this, "扫描到多个设备" + list.size() + "names=" + stringBuffer, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void batteryLowAlert(String name) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "低电量", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void infoMatchErr(Devices devices) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "信息匹配不上", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void timeError(String name, String err) {

            }

            @Override
            public void isArrivalOpeningTime(String startTime) {

            }

            @Override
            public void openLocking() {

            }

            @Override
            public void overdue(String msg) {

            }
        });

        openLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bleManager is the effectively final local from init, captured here. Each tap
                // starts a new attempt whose result arrives through the callback registered above.
                bleManager.openNearbyDevice();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and balances the initNetBoradcast call in init, passing the
        // same activity as context.
        DevicesData.removeBordcast(this);
    }
}
