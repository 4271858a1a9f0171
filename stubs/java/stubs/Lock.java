/*
 * Stand-in for a BLE door lock (a device these machines lack), on Robolectric's Bluetooth shadows. It
 * advertises its name to each LE scan, accepts a GATT connection, offers service fff0 with command fff3,
 * token fff4 and battery fff5, hands a fresh random token on each token read, and answers a write to fff3
 * with GATT_SUCCESS only when it is 0x01 (open) or 0x02 (set) + the token AES-encrypted with its own key.
 * A test may have one read or write on each link fail, as over a weak link.
 * Like a radio it answers on a thread of its own after a few milliseconds, and says nothing more once the
 * app has closed the link.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.landanor.guosimsdktwo.ble.BleConfigurationParameter;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class Lock {

    private static final UUID SERVICE = UUID.fromString(BleConfigurationParameter.SERVICES);
    private static final UUID COMMAND = UUID.fromString(BleConfigurationParameter.OPENLOCK);
    private static final UUID TOKEN = UUID.fromString(BleConfigurationParameter.TOKEN);
    private static final UUID BATTERY = UUID.fromString(BleConfigurationParameter.READELECTRIC);

    public final String name;
    private final String key;
    private final int battery;
    private final BluetoothDevice device;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private final Set<BluetoothAdapter.LeScanCallback> heard = new HashSet<>();
    private byte[] token;
    private BluetoothGatt gatt;
    private int answers;
    /** The read or write (counted from 1 on each link) that fails; 0 for none. */
    public int failing;
    /** The commands (0x01 open, 0x02 set) that this lock accepted. */
    public final StringBuffer accepted = new StringBuffer();

    public Lock(String name, String mac, String key, int battery) {
        this.name = name;
        this.key = key;
        this.battery = battery;
        device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
    }

    /** Advertises once to each LE scan that has started since the last call. */
    public void advertise(BluetoothAdapter adapter) {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            if (heard.add(scan)) {
                scan.onLeScan(device, -60, name.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Whether the app still holds a link to this lock that it has not closed. */
    public boolean linked() {
        return gatt != null && !shadowOf(gatt).isClosed();
    }

    private void connect(BluetoothGatt gatt) {
        this.gatt = gatt;
        answers = 0;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        for (UUID uuid : new UUID[]{TOKEN, BATTERY}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, 0);
            characteristic.setValue(new byte[2]);
            service.addCharacteristic(characteristic);
        }
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                answer(gatt, true, () -> app.onConnectionStateChange(gatt, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                answer(gatt, false, () -> app.onServicesDiscovered(gatt, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                int result = ++answers == failing ? BluetoothGatt.GATT_FAILURE : status;
                answer(gatt, false, () -> {
                    if (characteristic.getUuid().equals(TOKEN)) {
                        token = new byte[16];
                        new SecureRandom().nextBytes(token);
                        characteristic.setValue(token.clone());
                    } else {
                        characteristic.setValue(new byte[]{(byte) (battery >> 8), (byte) battery});
                    }
                    app.onCharacteristicRead(gatt, characteristic, result);
                });
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                byte[] written = characteristic.getValue();
                boolean done = ++answers != failing;
                answer(gatt, false, () -> app.onCharacteristicWrite(gatt, characteristic,
                        done && accepts(written) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE));
            }
        });
        radio.execute(gatt::connect);
    }

    private void answer(BluetoothGatt gatt, boolean connectionChange, Runnable callback) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        radio.schedule(() -> {
            try {
                if (!shadow.isClosed() && (connectionChange || shadow.isConnected())) {
                    callback.run();
                }
            } catch (RuntimeException e) {
                // What escapes the app's GATT callback escapes the phone's Bluetooth thread.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
        }, 20, TimeUnit.MILLISECONDS);
    }

    private boolean accepts(byte[] written) {
        if (token == null || written == null || written.length != 17 || (written[0] != 0x01 && written[0] != 0x02)) {
            return false;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            boolean right = Arrays.equals(cipher.doFinal(written, 1, 16), token);
            if (right) {
                accepted.append(written[0] == 0x01 ? "open;" : "set;");
            }
            return right;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
