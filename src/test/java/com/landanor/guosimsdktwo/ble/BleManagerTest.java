/*
 * Robolectric tests of the BleManager lock jobs, each started by a tap on openLock or a call to
 * openDesignatedDevice, with locks put in range through Phone. Before each test the key server
 * starts on the settings port, the activity launches with Bluetooth on and location granted, and
 * the user's keys are fetched. After each test the activity is destroyed and the server is
 * stopped. Tests compare the Toast texts and the BleCallBack outcomes, each joined with "|", and
 * the unlock records that the server kept.
 */
package com.landanor.guosimsdktwo.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.telephony.TelephonyManager;

import com.landanor.guosimsdktwo.MainActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import stubs.KeyServer;
import stubs.Lock;
import stubs.Phone;

/** The lock jobs: a tap on openLock (or openDesignatedDevice) with the lock and key-server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {

    private MainActivity activity;

    @Before
    public void launchWithKeys() throws Exception {
        Phone.server = KeyServer.start(KeyServer.DATA);
        activity = Phone.launch();
        // Bluetooth on and location granted are the preconditions for a scan;
        // bluetoothOffOrNoLocationPermissionStartsNoScan removes each in turn.
        Phone.bluetooth().setEnabled(true);
        Phone.grantLocation();
        Phone.keys();
    }

    @After
    public void stop() {
        // The activity goes first, then the server, so each test leaves the settings port free.
        Phone.app.destroy();
        Phone.server.stop();
    }

    /** Puts only these locks in range and forgets the Toasts and outcomes so far. */
    private static void inRange(String... locks) {
        // Clearing all three lists limits each open() result to the one tap that follows;
        // otherwise earlier Toasts would appear in the returned strings.
        Phone.inRange.clear();
        Phone.toasts.clear();
        Phone.outcomes.clear();
        for (String lock : locks) {
            Phone.lock(lock);
        }
    }

    /** Taps openLock with these locks in range and returns the Toasts and BleCallBack outcomes that follow. */
    private List<String> open(String... locks) throws InterruptedException {
        inRange(locks);
        Phone.tap();
        return settle();
    }

    private List<String> settle() throws InterruptedException {
        // Waits up to 8000 ms for any outcome besides openLocking, which a started job reports
        // before its verdict.
        Phone.runUntil(() -> Phone.outcomes.stream().anyMatch(o -> !o.equals("openLocking")), 8000);
        // A predicate that never holds just runs for 500 ms, letting later events such as
        // batteryLowAlert and its Toast arrive.
        Phone.runUntil(() -> false, 500);
        // Returns two strings, the Toasts and then the outcomes, for example [开门成功,
        // openLocking|success].
        return Arrays.asList(String.join("|", Phone.toasts), String.join("|", Phone.outcomes));
    }

    private String records() throws InterruptedException {
        // Gives pending uploads 300 ms before the server's records are read.
        Phone.runUntil(() -> false, 300);
        StringBuilder records = new StringBuilder();
        for (java.util.Map<String, String> record : Phone.server.records) {
            // Each record appears as device_id:event_type separated by spaces, e.g. "Slock0001:1";
            // in these tests 1 follows a successful open and 2 a refused write.
            records.append(record.get("device_id")).append(':').append(record.get("event_type")).append(' ');
        }
        return records.toString().trim();
    }

    @Test
    public void tapOpensTheOneLockInRangeAndRecordsIt() throws Exception {
        // Logs are cleared first so the final check sees only the log lines from this open.
        ShadowLog.clear();
        assertEquals(Arrays.asList("开门成功", "openLocking|success"), open("Slock0001"));
        // The lock took exactly one command, open, shown with a trailing ";".
        assertEquals("open;", Phone.inRange.get(0).accepted.toString());
        assertEquals("Slock0001:1", records());
        String key = Phone.keys().get(0).getDevice_key();
        // The device key from the fetched list must not appear in any log message written during
        // the open.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(key)));
    }

    @Test
    public void aLockHeardAgainIsTheSameDevice() {
        BluetoothDevice lock = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
        // The same BluetoothDevice heard twice with different scan bytes and RSSI must give equal
        // Devices.addDevice results, so the set holds only one entry.
        assertEquals(1, new HashSet<>(Arrays.asList(Devices.addDevice("Slock0001", null, new byte[]{1}, -60, lock),
                Devices.addDevice("Slock0001", null, new byte[]{2}, -70, lock))).size());
    }

    @Test
    public void aFailedReadOrSetAfterA0601OpenClosesTheLinkAndTheNextOpenWorks() throws Exception {
        // The 0601 steps: read token, write open, read token again (3), write set (4), read battery (5).
        for (int failing = 3; failing <= 5; failing++) {
            inRange("Sk0601");
            // failing picks the step that the lock makes fail, counted as in the comment above;
            // steps 3, 4 and 5 all come after the open write.
            Phone.inRange.get(0).failing = failing;
            Phone.tap();
            // The open has already happened, so the job still reports success when a later step
            // fails.
            assertEquals(Arrays.asList("开门成功", "openLocking|success"), settle());
            // After the failed step the lock must no longer be linked.
            assertFalse(Phone.inRange.get(0).linked());
            // A second open of the same lock then runs every step, including the low-battery
            // alert.
            assertEquals(Arrays.asList("开门成功|低电量", "openLocking|success|batteryLowAlert Sk0601"), open("Sk0601"));
        }
    }

    @Test
    public void aLockThatRefusesTheWriteFailsAndRecordsIt() throws Exception {
        // A refused write ends in fail with its reason text, and the server records event_type 2.
        assertEquals(Arrays.asList("开门失败", "openLocking|fail 写入值失败"), open("Slock0008"));
        assertEquals("Slock0008:2", records());
    }

    @Test
    public void severalLocksWithKeysAreListedAndOnlyKeysForBluetoothCount() throws Exception {
        // With keys for both locks in range, nothing opens; the first Toast gives the count 2 and
        // both names, in either order.
        assertTrue(open("Slock0002", "Slock0001").get(0).matches("扫描到多个设备2names=(Slock0001,Slock0002|Slock0002,Slock0001),"));
        // key_types "10": no Bluetooth opening with that key, so only Slock0001 counts.
        assertEquals("开门成功", open("Slock0010", "Slock0001").get(0));
        // Index 0 is Slock0010, which received no command.
        assertEquals("", Phone.inRange.get(0).accepted.toString());
    }

    @Test
    public void openDesignatedDeviceOpensThatLockAmongOthers() throws Exception {
        // Both locks have keys and are in range; openDesignatedDevice selects Slock0002 by id
        // instead of reporting several devices.
        Phone.lock("Slock0001");
        Lock wanted = Phone.lock("Slock0002");
        BleManager.initBleManager(activity).openDesignatedDevice("Slock0002");
        assertEquals(Arrays.asList("开门成功", "openLocking|success"), settle());
        assertEquals("open;", wanted.accepted.toString());
        // Slock0001, first in range, got nothing.
        assertEquals("", Phone.inRange.get(0).accepted.toString());
        assertEquals("Slock0002:1", records());
    }

    @Test
    public void a0601LockIsSetAndItsLowBatteryShownAndUploaded() throws Exception {
        // An Sk0601 lock gets a set command after open, and its battery reading triggers the
        // low-battery Toast and the batteryLowAlert outcome.
        assertEquals(Arrays.asList("开门成功|低电量", "openLocking|success|batteryLowAlert Sk0601"), open("Sk0601"));
        assertEquals("open;set;", Phone.inRange.get(0).accepted.toString());
        assertEquals("Sk0601:1", records());
        // The reading, 380 here, also reaches the server's pushDeviceBattery endpoint.
        assertEquals(Integer.valueOf(380), Phone.server.batteries.get("Sk0601"));
    }

    @Test
    public void keysThatMayNotOpenNowSayWhy() throws Exception {
        // A frozen key gives a Toast and a notAvailable outcome, both carrying the same text from
        // the key data.
        assertEquals(Arrays.asList("钥匙被冻结：机房", "openLocking|notAvailable 机房"), open("Slock0005"));
        // overdue and isArrivalOpeningTime carry a time and show no Toast.
        assertEquals(Arrays.asList("", "openLocking|overdue 2021-01-01 00:00:00"), open("Slock0003"));
        assertEquals(Arrays.asList("", "openLocking|isArrivalOpeningTime 2098-01-01 00:00:00"), open("Slock0004"));
        assertEquals(Arrays.asList("", "openLocking|timeError"), open("Slock0009"));
        // A key with a time window, inside it.
        assertEquals("开门成功", open("Slock0002").get(0));
        // Only the successful open is recorded; the four refused keys added no records.
        assertEquals("Slock0002:1", records());
    }

    @Test
    public void withoutACallbackAKeyThatMayNotOpenStopsWithoutACrash() throws Exception {
        // A null callback must not make any of the refusal paths crash.
        BleManager.initBleManager(activity).initCallaback(null);
        // A different IMSI makes the phone-bound keys mismatch.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSubscriberId("460019999999999");
        for (String lock : new String[]{"Slock0005", "Sk0006", "Sk0007", "Slock0008"}) {
            inRange(lock);
            Phone.tap();
            // With no outcomes to wait for, each tap just gets one second.
            Phone.runUntil(() -> false, 1000);
        }
        // None of the four taps crashed or left a record.
        assertEquals(Collections.emptyList(), Phone.crashes);
        assertEquals("", records());
    }

    @Test
    public void boundKeysOpenOnlyOnTheBoundPhone() throws Exception {
        // Sk0006 opens with this phone's default data, while Sk0007 does not match it.
        assertEquals("开门成功", open("Sk0006").get(0));
        assertEquals(Arrays.asList("信息匹配不上", "openLocking|infoMatchErr"), open("Sk0007"));
        // Changing the IMSI makes Sk0006 refuse as well.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSubscriberId("460019999999999");
        assertEquals("信息匹配不上", open("Sk0006").get(0));
    }

    @Test
    public void noLockInRangeTimesOut() throws Exception {
        // With nothing in range, the scan ends in notFoundDevcie along with its timeout Toast.
        assertEquals(Arrays.asList("开启设备超时", "openLocking|notFoundDevcie"), open());
    }

    @Test
    public void bluetoothOffOrNoLocationPermissionStartsNoScan() throws Exception {
        Phone.bluetooth().setEnabled(false);
        // Bluetooth off is checked before any job starts: only notOpenBle, with no openLocking
        // first.
        assertEquals(Arrays.asList("请开启蓝牙", "notOpenBle"), open("Slock0001"));

        Phone.bluetooth().setEnabled(true);
        // With coarse location denied, the tap requests the permission and registers no LE scan
        // callback.
        shadowOf(activity.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Phone.tap();
        Phone.runUntil(() -> false, 500);
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(Phone.bluetooth().getLeScanCallbacks().isEmpty());
        // Neither case uploads a record.
        assertEquals("", records());
    }
}
