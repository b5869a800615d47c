// Small replacement for the BLE library that is not served by any registry here:
// one gatt callback, carried to the main thread.
package ble;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

class GattEvent {
    public final Connection connection;
    public final BluetoothGatt gatt;
    public final UUID characteristic;
    public final byte[] value;

    GattEvent(Connection connection, BluetoothGatt gatt, UUID characteristic, byte[] value) {
        this.connection = connection;
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.value = value;
    }
}
