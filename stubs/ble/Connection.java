// Small replacement for the BLE library that is not served by any registry here:
// the state of one device that ConnectionManager connects to or is connected to.
package ble;

import android.bluetooth.BluetoothGatt;

import callback.BleDataCallback;
import com.clj.fastble.data.BleDevice;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

class Connection {
    public final BleDevice device;
    public final GattConnectCallback callback;
    // Read by writing threads; set on the main thread.
    public volatile BluetoothGatt gatt;
    public volatile boolean connected;
    public boolean activeDisconnect;
    public int retries;
    public final Map<UUID, BleDataCallback> notifyCallbacks = new ConcurrentHashMap<>();
    // The write in flight, answered by onCharacteristicWrite.
    public volatile CountDownLatch writeAnswer;
    public volatile int writeStatus;

    Connection(BleDevice device, GattConnectCallback callback) {
        this.device = device;
        this.callback = callback;
    }
}
