// Small replacement for the BLE library that is not served by any registry here:
// scans for, connects to, writes to and listens to BLE devices through android.bluetooth.
package ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.ble.exception.ConnectException;
import app.ble.exception.GattException;
import app.scan.ScanState;
import callback.BleDataCallback;
import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Scans, connects, reconnects and notifications run on the main thread (gatt events are handed to
 * it); write() may be called from any thread and blocks until the device answers each packet.
 */
public class ConnectionManager {
    private static final String TAG = "ConnectionManager";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET_SIZE = 20;
    private static ConnectionManager instance;

    final Handler handler = new Handler(Looper.getMainLooper(), new MainEvents(this));
    public Application context;
    public BluetoothAdapter adapter;
    public boolean logEnabled = true;
    public int reconnectCount = 0;
    public long reconnectInterval = 5000L;
    public long connectTimeout = 10000L;
    public long operationTimeout = 5000L;
    public ScanRule scanRule = new ScanRule.Builder().build();

    ScanState scanState = ScanState.STATE_IDLE;
    BluetoothLeScanner scanner;
    LeScanEvents scanEvents;
    // By MAC, from connect() until the connection fails or ends.
    final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final Object writeLock = new Object();

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    public void init(Application app) {
        context = app;
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public ConnectionManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    public ConnectionManager setReconnect(int count, long intervalMs) {
        reconnectCount = count;
        reconnectInterval = intervalMs;
        return this;
    }

    public ConnectionManager setConnectTimeout(long ms) {
        connectTimeout = ms;
        return this;
    }

    public ConnectionManager setOperationTimeout(long ms) {
        operationTimeout = ms;
        return this;
    }

    public void setScanRule(ScanRule rule) {
        scanRule = rule;
    }

    private void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }

    /** A scan already running is finished first. */
    public void scan(DeviceScanCallback callback) {
        cancelScan();
        BluetoothLeScanner leScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            log("scan: no LE scanner");
            callback.onScanStarted(false);
            return;
        }
        scanner = leScanner;
        scanEvents = new LeScanEvents(callback);
        scanState = ScanState.STATE_SCANNING;
        callback.onScanStarted(true);
        leScanner.startScan(scanEvents);
        handler.sendEmptyMessageDelayed(MainEvents.SCAN_TIMEOUT, scanRule.scanTimeout);
    }

    public void cancelScan() {
        if (scanState != ScanState.STATE_SCANNING) {
            return;
        }
        handler.removeMessages(MainEvents.SCAN_TIMEOUT);
        scanState = ScanState.STATE_IDLE;
        scanner.stopScan(scanEvents);
        log("scan finished: " + scanEvents.devices.size() + " devices");
        scanEvents.callback.onScanFinished(scanEvents.devices);
    }

    public void connect(String mac, GattConnectCallback callback) {
        Connection connection = new Connection(new BleDevice(adapter.getRemoteDevice(mac)), callback);
        connections.put(mac, connection);
        log("connect " + mac);
        callback.onConnectStart();
        openGatt(connection);
    }

    void openGatt(Connection connection) {
        BluetoothDevice device = connection.device.getDevice();
        connection.gatt = device.connectGatt(context, scanRule.autoConnect, new GattEvents(this, connection),
                BluetoothDevice.TRANSPORT_LE);
        handler.sendMessageDelayed(handler.obtainMessage(MainEvents.CONNECT_TIMEOUT, connection), connectTimeout);
    }

    /** Closes the attempt's gatt, then retries or reports the failure. */
    void attemptFailed(Connection connection, int status) {
        handler.removeMessages(MainEvents.CONNECT_TIMEOUT, connection);
        BluetoothGatt gatt = connection.gatt;
        gatt.close();
        if (connection.retries < reconnectCount) {
            connection.retries++;
            log("retry " + connection.device.getMac() + " (" + connection.retries + ")");
            handler.sendMessageDelayed(handler.obtainMessage(MainEvents.RECONNECT, connection), reconnectInterval);
            return;
        }
        connections.remove(connection.device.getMac(), connection);
        log("connect failed " + connection.device.getMac() + " status " + status);
        connection.callback.onConnectFail(connection.device, new ConnectException(gatt, status));
    }

    // Events of a gatt that was closed, or of a connection that was dropped, are ignored.
    private boolean isCurrent(GattEvent event) {
        Connection connection = event.connection;
        return event.gatt == connection.gatt && connections.get(connection.device.getMac()) == connection;
    }

    void onConnectionStateChange(GattEvent event, int status, int newState) {
        if (!isCurrent(event)) {
            return;
        }
        Connection connection = event.connection;
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            event.gatt.discoverServices();
        } else if (connection.connected) {
            connection.connected = false;
            connections.remove(connection.device.getMac(), connection);
            event.gatt.close();
            log("disconnected " + connection.device.getMac() + " status " + status);
            connection.callback.onDisconnected(connection.activeDisconnect, connection.device, event.gatt, status);
        } else {
            attemptFailed(connection, status);
        }
    }

    void onServicesDiscovered(GattEvent event, int status) {
        if (!isCurrent(event)) {
            return;
        }
        Connection connection = event.connection;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            attemptFailed(connection, status);
            return;
        }
        handler.removeMessages(MainEvents.CONNECT_TIMEOUT, connection);
        connection.connected = true;
        log("connected " + connection.device.getMac());
        connection.callback.onConnectSuccess(connection.device, event.gatt, status);
    }

    /** A device still connecting is given up silently; a connected one reports onDisconnected(true, ...). */
    public void disconnect(BleDevice device) {
        Connection connection = connections.get(device.getMac());
        if (connection == null) {
            return;
        }
        if (connection.connected) {
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
            return;
        }
        handler.removeMessages(MainEvents.CONNECT_TIMEOUT, connection);
        handler.removeMessages(MainEvents.RECONNECT, connection);
        connections.remove(device.getMac(), connection);
        connection.gatt.close();
    }

    public boolean isConnected(String mac) {
        Connection connection = connections.get(mac);
        return connection != null && connection.connected;
    }

    public List<BleDevice> getConnectedDevices() {
        List<BleDevice> devices = new ArrayList<>();
        for (Connection connection : connections.values()) {
            if (connection.connected) {
                devices.add(connection.device);
            }
        }
        return devices;
    }

    private BluetoothGattCharacteristic characteristic(Connection connection, String serviceUuid, String characteristicUuid) {
        if (connection == null || !connection.connected) {
            return null;
        }
        BluetoothGattService service = connection.gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    /**
     * Sends data (in 20-byte packets when split), one packet at a time, each waiting up to the
     * operation timeout for the device's answer. Callbacks run on the calling thread.
     */
    public void write(BleDevice device, String serviceUuid, String characteristicUuid, byte[] data, boolean split,
                      WriteCallback callback) {
        Connection connection = connections.get(device.getMac());
        BluetoothGattCharacteristic c = characteristic(connection, serviceUuid, characteristicUuid);
        if (c == null) {
            log("write: no " + characteristicUuid + " on " + device.getMac());
            callback.onWriteFailure(new GattException(BluetoothGatt.GATT_FAILURE));
            return;
        }
        int size = split ? PACKET_SIZE : Math.max(data.length, 1);
        int total = Math.max((data.length + size - 1) / size, 1);
        synchronized (writeLock) {
            for (int i = 0; i < total; i++) {
                byte[] packet = Arrays.copyOfRange(data, i * size, Math.min(data.length, (i + 1) * size));
                int status = writePacket(connection, c, packet);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    log("write failed on " + device.getMac() + " status " + status);
                    callback.onWriteFailure(new GattException(status));
                    return;
                }
                callback.onWriteSuccess(i + 1, total, packet);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private int writePacket(Connection connection, BluetoothGattCharacteristic c, byte[] packet) {
        CountDownLatch answer = new CountDownLatch(1);
        connection.writeAnswer = answer;
        connection.writeStatus = BluetoothGatt.GATT_FAILURE;
        c.setValue(packet);
        if (!connection.gatt.writeCharacteristic(c)) {
            return BluetoothGatt.GATT_FAILURE;
        }
        try {
            if (!answer.await(operationTimeout, TimeUnit.MILLISECONDS)) {
                return BluetoothGatt.GATT_FAILURE;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return BluetoothGatt.GATT_FAILURE;
        }
        return connection.writeStatus;
    }

    /** Turns on notifications of the characteristic: onNotifySuccess once the device took the CCC write. */
    @SuppressWarnings("deprecation")
    public void notify(BleDevice device, String serviceUuid, String characteristicUuid, BleDataCallback callback) {
        Connection connection = connections.get(device.getMac());
        BluetoothGattCharacteristic c = characteristic(connection, serviceUuid, characteristicUuid);
        BluetoothGattDescriptor config = c == null ? null : c.getDescriptor(CLIENT_CONFIG);
        if (config == null || !connection.gatt.setCharacteristicNotification(c, true)) {
            log("notify: cannot enable " + characteristicUuid + " on " + device.getMac());
            callback.onNotifyFailure(new GattException(BluetoothGatt.GATT_FAILURE));
            return;
        }
        connection.notifyCallbacks.put(c.getUuid(), callback);
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(config)) {
            connection.notifyCallbacks.remove(c.getUuid());
            callback.onNotifyFailure(new GattException(BluetoothGatt.GATT_FAILURE));
        }
    }

    void onDescriptorWrite(GattEvent event, int status) {
        BleDataCallback callback = event.connection.notifyCallbacks.get(event.characteristic);
        if (!isCurrent(event) || callback == null) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.onNotifySuccess();
        } else {
            event.connection.notifyCallbacks.remove(event.characteristic);
            callback.onNotifyFailure(new GattException(status));
        }
    }

    void onCharacteristicChanged(GattEvent event) {
        BleDataCallback callback = event.connection.notifyCallbacks.get(event.characteristic);
        if (isCurrent(event) && callback != null) {
            callback.onDataReceived(event.value);
        }
    }
}
