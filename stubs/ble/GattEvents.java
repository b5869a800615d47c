// Small replacement for the BLE library that is not served by any registry here:
// the gatt callback of one connection; hands events to the main thread, answers writes at once.
package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.concurrent.CountDownLatch;

class GattEvents extends BluetoothGattCallback {
    public final ConnectionManager owner;
    public final Connection connection;

    GattEvents(ConnectionManager owner, Connection connection) {
        this.owner = owner;
        this.connection = connection;
    }

    private void post(int what, BluetoothGatt gatt, int status, int newState, BluetoothGattCharacteristic c, byte[] value) {
        GattEvent event = new GattEvent(connection, gatt, c == null ? null : c.getUuid(), value);
        owner.handler.obtainMessage(what, status, newState, event).sendToTarget();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        post(MainEvents.STATE_CHANGE, gatt, status, newState, null, null);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        post(MainEvents.SERVICES_DISCOVERED, gatt, status, 0, null, null);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        post(MainEvents.DESCRIPTOR_WRITTEN, gatt, status, 0, descriptor.getCharacteristic(), null);
    }

    // Before API 33.
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        post(MainEvents.CHARACTERISTIC_CHANGED, gatt, 0, 0, c, c.getValue().clone());
    }

    // API 33 on; does not call the old form, so each value arrives once.
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
        post(MainEvents.CHARACTERISTIC_CHANGED, gatt, 0, 0, c, value);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        CountDownLatch answer = connection.writeAnswer;
        connection.writeStatus = status;
        if (answer != null) {
            answer.countDown();
        }
    }
}
