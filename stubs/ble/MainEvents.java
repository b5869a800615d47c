// Small replacement for the BLE library that is not served by any registry here:
// runs timeouts, reconnects and gatt events on the main thread.
package ble;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Message;

class MainEvents implements Handler.Callback {
    static final int SCAN_TIMEOUT = 1;
    static final int CONNECT_TIMEOUT = 2;
    static final int RECONNECT = 3;
    static final int STATE_CHANGE = 4;
    static final int SERVICES_DISCOVERED = 5;
    static final int DESCRIPTOR_WRITTEN = 6;
    static final int CHARACTERISTIC_CHANGED = 7;

    public final ConnectionManager owner;

    MainEvents(ConnectionManager owner) {
        this.owner = owner;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case SCAN_TIMEOUT:
                owner.cancelScan();
                return true;
            case CONNECT_TIMEOUT:
                owner.attemptFailed((Connection) msg.obj, BluetoothGatt.GATT_FAILURE);
                return true;
            case RECONNECT:
                owner.openGatt((Connection) msg.obj);
                return true;
            case STATE_CHANGE:
                owner.onConnectionStateChange((GattEvent) msg.obj, msg.arg1, msg.arg2);
                return true;
            case SERVICES_DISCOVERED:
                owner.onServicesDiscovered((GattEvent) msg.obj, msg.arg1);
                return true;
            case DESCRIPTOR_WRITTEN:
                owner.onDescriptorWrite((GattEvent) msg.obj, msg.arg1);
                return true;
            case CHARACTERISTIC_CHANGED:
                owner.onCharacteristicChanged((GattEvent) msg.obj);
                return true;
            default:
                return false;
        }
    }
}
