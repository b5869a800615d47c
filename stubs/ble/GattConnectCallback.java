// Small replacement for the BLE library that is not served by any registry here:
// the outcome of ConnectionManager.connect, delivered on the main thread.
package ble;

import android.bluetooth.BluetoothGatt;

import app.ble.exception.BleException;
import com.clj.fastble.data.BleDevice;

public abstract class GattConnectCallback {
    public abstract void onConnectStart();

    public abstract void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status);

    public abstract void onConnectFail(BleDevice device, BleException exception);

    public abstract void onDisconnected(boolean isActive, BleDevice device, BluetoothGatt gatt, int status);
}
