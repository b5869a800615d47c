package com.fl.light;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import com.fl.light.service.BluetoothScanFLService;
import com.fl.light.utils.BleDeviceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Plays BLE lights through Robolectric's Bluetooth shadows: advertising, accepting the app's
 * connection with the ffd0/ffd4 notify and ffd5/ffd9 write services, recording what the app
 * writes, notifying frames and dropping the link. Each method idles the main looper after it.
 */
public final class Lights {
    public static final UUID NOTIFY_SERVICE = UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_CHARACTERISTIC = UUID.fromString("0000ffd4-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_SERVICE = UUID.fromString("0000ffd5-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_CHARACTERISTIC = UUID.fromString("0000ffd9-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Bytes written to ffd9, by MAC; the shadow keeps only the latest.
    private static final Map<String, List<byte[]>> WRITTEN = new HashMap<>();

    private Lights() {
    }

    /**
     * Bluetooth supported and on, every permission the app asks for granted, and a fresh
     * ConnectionManager (initialised with the test's application). Call it in @Before, before the
     * app configures the manager or starts scans.
     */
    public static void setUp() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.RECORD_AUDIO);
        synchronized (WRITTEN) {
            WRITTEN.clear();
        }
        // The singleton outlives a test; its connections and scan must not leak into the next one.
        try {
            Field instance = ble.ConnectionManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ble.ConnectionManager.getInstance().init(RuntimeEnvironment.getApplication());
        BleDeviceManager.instance = null;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        hostScanService();
    }

    /**
     * Keeps the advertisements the app has started and not stopped; Robolectric's shadow keeps only
     * the last data. Tests use it with @Config(shadows = Lights.Advertiser.class).
     */
    @Implements(BluetoothLeAdvertiser.class)
    public static class Advertiser extends ShadowBluetoothLeAdvertiser {
        public final Set<AdvertiseCallback> running = new HashSet<>();

        @Override
        @Implementation
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
            super.startAdvertising(settings, data, callback);
            running.add(callback);
        }

        @Implementation
        protected void stopAdvertising(AdvertiseCallback callback) {
            running.remove(callback);
        }
    }

    /**
     * Robolectric binds only services that a test registers: host a real BluetoothScanFLService, as
     * Android would create it for the control screen's bindService.
     */
    public static void hostScanService() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothScanFLService service = Robolectric.buildService(BluetoothScanFLService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothScanFLService.class), service.onBind(null));
    }

    /**
     * An advertisement that the app's scan accepts: 02 01 06, the ff 07 d7 mark, and the name as
     * a complete-name field at offset 20.
     */
    public static byte[] record(String name) {
        byte[] text = name.getBytes();
        byte[] record = new byte[22 + text.length];
        record[0] = 2;
        record[1] = 1;
        record[2] = 6;
        record[3] = 16;
        record[4] = (byte) 0xff;
        record[5] = 7;
        record[6] = (byte) 0xd7;
        record[20] = (byte) (text.length + 1);
        record[21] = 9;
        System.arraycopy(text, 0, record, 22, text.length);
        return record;
    }

    /** Hands an advertisement (raw scan record) of the named light to every active LE scan. */
    public static void advertise(String name, String mac, byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    /** The light answers the app's pending connection: services discoverable, then connected. */
    public static void accept(String mac, String name) {
        shadowOf(device(mac)).setName(name);
        BluetoothGatt gatt = gatt(mac);
        ShadowBluetoothGatt shadow = shadowOf(gatt);

        BluetoothGattService notifyService = new BluetoothGattService(NOTIFY_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        notifyService.addCharacteristic(notify);

        BluetoothGattService writeService = new BluetoothGattService(WRITE_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        writeService.addCharacteristic(new BluetoothGattCharacteristic(WRITE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));

        shadow.addDiscoverableService(notifyService);
        shadow.addDiscoverableService(writeService);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new WriteRecorder(mac, shadow.getGattCallback()));
        shadow.notifyConnection(mac);
        idle();
    }

    /** Everything the app wrote to ffd9 of this light, in order. */
    public static List<byte[]> written(String mac) {
        synchronized (WRITTEN) {
            List<byte[]> frames = WRITTEN.get(mac);
            return frames == null ? new ArrayList<byte[]>() : new ArrayList<>(frames);
        }
    }

    /**
     * Waits (up to 5 s, idling the main looper) until the app's writing threads have written at
     * least count frames to this light; returns them all.
     */
    public static List<byte[]> awaitWritten(String mac, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (written(mac).size() < count && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        return written(mac);
    }

    /** The light notifies a frame on ffd4. */
    public static void reply(String mac, byte[] frame) {
        BluetoothGatt gatt = gatt(mac);
        BluetoothGattCharacteristic notify = gatt.getService(NOTIFY_SERVICE).getCharacteristic(NOTIFY_CHARACTERISTIC);
        notify.setValue(frame);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        idle();
    }

    /** The light drops the connection. */
    public static void drop(String mac) {
        shadowOf(gatt(mac)).notifyDisconnection(mac);
        idle();
    }

    private static BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    // The latest gatt the app opened for mac and has not closed.
    private static BluetoothGatt gatt(String mac) {
        List<BluetoothGatt> gatts = shadowOf(device(mac)).getBluetoothGatts();
        for (int i = gatts.size() - 1; i >= 0; i--) {
            if (!shadowOf(gatts.get(i)).isClosed()) {
                return gatts.get(i);
            }
        }
        throw new AssertionError("the app has no open gatt for " + mac);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Passes every gatt event on to the app's callback, noting the bytes written to ffd9. */
    static final class WriteRecorder extends BluetoothGattCallback {
        final String mac;
        final BluetoothGattCallback app;

        WriteRecorder(String mac, BluetoothGattCallback app) {
            this.mac = mac;
            this.app = app;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            if (WRITE_CHARACTERISTIC.equals(c.getUuid())) {
                synchronized (WRITTEN) {
                    List<byte[]> frames = WRITTEN.get(mac);
                    if (frames == null) {
                        frames = new ArrayList<>();
                        WRITTEN.put(mac, frames);
                    }
                    frames.add(c.getValue().clone());
                }
            }
            app.onCharacteristicWrite(gatt, c, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(gatt, d, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(gatt, c);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(gatt, c, value);
        }
    }
}
