/*
 * Stand-in for the phone and its user, under Robolectric (the app's host). Its one run, start, is the
 * README's start command: it starts the key-server stand-in, sets Bluetooth (-Dbluetooth=off turns it off),
 * this phone's IMSI and number from the data, puts the locks named by -Dlocks=A,B in range, launches
 * MainActivity as a phone does, waits for the device list, taps openLock (granting location when the app
 * asks), and prints the screen, every Toast, every BleCallBack outcome, any crash and what the key server kept.
 * The tests use the same pieces.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landanor.guosimsdktwo.MainActivity;
import com.landanor.guosimsdktwo.R;
import com.landanor.guosimsdktwo.ble.BleCallBack;
import com.landanor.guosimsdktwo.ble.BleManager;
import com.landanor.guosimsdktwo.ble.BleResource;
import com.landanor.guosimsdktwo.ble.DevicesData;
import com.landanor.guosimsdktwo.ble.Mapping;
import com.landanor.guosimsdktwo.until.SavaSharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    public static final List<Lock> inRange = new ArrayList<>();
    /** The texts of the Toasts shown, and the BleCallBack calls with their String arguments. */
    public static final List<String> toasts = new CopyOnWriteArrayList<>(), outcomes = new CopyOnWriteArrayList<>();
    public static KeyServer server;
    public static ActivityController<MainActivity> app;
    /** What escaped any of the app's threads: on a phone, each is a crash. */
    public static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    static {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            crashes.add(e);
            System.out.println("[crash] " + thread.getName() + ": " + e);
        });
    }

    @Test
    public void start() throws Exception {
        server = KeyServer.start(System.getProperty("data", KeyServer.DATA));
        launch();
        bluetooth().setEnabled(!"off".equals(System.getProperty("bluetooth")));
        for (String name : System.getProperty("locks", "").split(",")) {
            if (!name.isEmpty()) {
                lock(name);
            }
        }
        System.out.println("[screen] openLock: " + ((TextView) app.get().findViewById(R.id.openLock)).getText());
        System.out.println("[app] keys stored under guosim-devices: " + keys().size());
        tap();
        if (shadowOf(app.get()).getLastRequestedPermission() != null) {
            System.out.println("[phone] the app asks for " + String.join(", ", shadowOf(app.get()).getLastRequestedPermission().requestedPermissions) + "; the user agrees and taps again");
            grantLocation();
            tap();
        }
        runUntil(() -> !toasts.isEmpty() || outcomes.stream().anyMatch(o -> o.matches("(timeError|isArrivalOpeningTime|overdue).*")), 8000);
        runUntil(() -> false, 1000);
        for (Lock lock : inRange) {
            System.out.println("[lock] " + lock.name + " accepted: " + lock.accepted);
        }
        System.out.println("[key server] records: " + server.records);
        System.out.println("[key server] batteries: " + server.batteries);
        app.destroy();
        server.stop();
    }

    /** This phone's Bluetooth adapter, the one that the app's BluetoothManager hands out. */
    public static org.robolectric.shadows.ShadowBluetoothAdapter bluetooth() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter());
    }

    /** Puts the lock of that device_id in range, with the key and battery that the key server's data give it. */
    public static Lock lock(String name) {
        String key = null;
        for (JsonElement user : server.data.getAsJsonArray("users")) {
            for (JsonElement device : user.getAsJsonObject().getAsJsonArray("devices")) {
                if (device.getAsJsonObject().get("device_id").getAsString().equals(name)) {
                    key = device.getAsJsonObject().get("device_key").getAsString();
                }
            }
        }
        JsonObject own = server.data.getAsJsonObject("locks").getAsJsonObject(name);
        Lock lock = new Lock(name, String.format("00:11:22:33:44:%02X", inRange.size() + 1),
                own != null && own.has("key") ? own.get("key").getAsString() : key,
                own != null && own.has("battery") ? own.get("battery").getAsInt() : 500);
        inRange.add(lock);
        return lock;
    }

    /**
     * Launches MainActivity as a new app process does (the SDK's singletons forgotten, no lock in range), with
     * this phone's IMSI and number from the key server's data, and notes every BleCallBack outcome before the
     * app's own callback shows it.
     */
    public static MainActivity launch() throws ReflectiveOperationException {
        inRange.clear();
        toasts.clear();
        outcomes.clear();
        crashes.clear();
        forget(BleManager.class, "bleManager");
        forget(BleResource.class, "bleResource");
        forget(DevicesData.class, "netBroadcastReceiver");
        JsonObject phone = server.data.getAsJsonObject("phone");
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSubscriberId(phone.get("imsi").getAsString());
        shadowOf(telephony).setLine1Number(phone.get("number").getAsString());
        app = Robolectric.buildActivity(MainActivity.class).setup();
        BleManager manager = BleManager.initBleManager(app.get());
        Field field = BleManager.class.getDeclaredField("bleCallBack");
        field.setAccessible(true);
        BleCallBack shown = (BleCallBack) field.get(manager);
        manager.initCallaback((BleCallBack) Proxy.newProxyInstance(BleCallBack.class.getClassLoader(), new Class<?>[]{BleCallBack.class},
                (proxy, method, args) -> {
                    StringBuilder outcome = new StringBuilder(method.getName());
                    for (Object arg : args == null ? new Object[0] : args) {
                        outcome.append(arg instanceof String ? " " + arg : "");
                    }
                    outcomes.add(outcome.toString());
                    System.out.println("[BleCallBack] " + outcome);
                    return method.invoke(shown, args);
                }));
        return app.get();
    }

    private static void forget(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Waits (up to 5 s) for the app to store a device list, and returns it. */
    public static List<Mapping> keys() throws InterruptedException {
        SavaSharedPreferences saved = SavaSharedPreferences.init(RuntimeEnvironment.getApplication());
        runUntil(() -> !saved.getSaveMapping("guosim-devices").isEmpty(), 5000);
        return saved.getSaveMapping("guosim-devices");
    }

    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static void tap() {
        app.get().findViewById(R.id.openLock).performClick();
    }

    /**
     * Lets the phone run until done or the timeout: the locks in range advertise to new scans, the main
     * looper runs each task as it comes due, and each Toast is noted and printed.
     */
    public static void runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            for (Lock lock : inRange) {
                lock.advertise(BluetoothAdapter.getDefaultAdapter());
            }
            while (!looper.isIdle()) {
                int shown = ShadowToast.shownToastCount();
                looper.runOneTask();
                if (ShadowToast.shownToastCount() > shown) {
                    toasts.add(ShadowToast.getTextOfLatestToast());
                    System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
                }
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
