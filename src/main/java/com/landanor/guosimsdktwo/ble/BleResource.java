/*
 * Lazily created, process-wide holder for the system BluetoothManager and its adapter. The first
 * init call fetches both from the given context and builds the single instance; later calls return
 * that instance unchanged and ignore their context. The manager and adapter live in static fields,
 * so a setter called through the instance replaces them for every caller.
 */
package com.landanor.guosimsdktwo.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BleResource {

    private static volatile BleResource bleResource;
    private static BluetoothManager bluetoothManager;
    private static BluetoothAdapter blueadapter;
    public static BleResource init(Context context) {
        if (bleResource == null) {
            // Double-checked locking. The volatile field makes the fully built instance visible to
            // other threads. The lock object is BleManager.class, so it is shared with any other
            // code that synchronizes on that class.
            synchronized (BleManager.class) {
                if (bleResource == null) {
                    bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    // getAdapter returns null on hardware without Bluetooth. That null is stored
                    // and handed out by getBlueadapter.
                    blueadapter = bluetoothManager.getAdapter();
                    bleResource = new BleResource();
                }
            }
        }
        return bleResource;
    }

    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    public void setBluetoothManager(BluetoothManager bluetoothManager) {
        BleResource.bluetoothManager = bluetoothManager;
    }

    public BluetoothAdapter getBlueadapter() {
        return blueadapter;
    }

    public void setBlueadapter(BluetoothAdapter blueadapter) {
        BleResource.blueadapter = blueadapter;
    }
}
