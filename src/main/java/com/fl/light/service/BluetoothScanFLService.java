/*
 * Bound Android service that, once created, configures the shared ConnectionManager and starts a
 * scan loop that re-posts itself every 12 seconds while running is true, handing each scan a fresh
 * ScanResultCallback. Clients bind to get the instance through LocalBinder, assign listener, and
 * call advertise to broadcast non-connectable BLE packets carrying manufacturer data. advertise
 * accepts at most one call per second and replaces the previous advertisement; onDestroy clears
 * running and stops the current one.
 */
package com.fl.light.service;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.content.ContextCompat;

import ble.ConnectionManager;
import ble.ScanRule;

import java.util.UUID;

public class BluetoothScanFLService extends Service {

    public final IBinder binder = new LocalBinder();
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the service.
     */
    public final Handler handler = new Handler();

    public final ScanRunnable scanRunnable = new ScanRunnable();

    public boolean running = false;
    /**
     * Nothing in this service assigns it; the scan callback ignores every result while it is null.
     */
    public ServiceListener listener;

    BluetoothServerSocket serverSocket = null;
    private BluetoothSocket socket = null;
    // The advertisement running now; the next accepted call and onDestroy stop it.
    private AdvertiseCallback advertiseCallback;

    /**
     * Throttling uses the time of the last accepted call: with one accepted at 10000 ms, a call at
     * 10500 is dropped without moving that time, and a call at 11000 is accepted.
     */
    public void advertise(byte[] manufacturerData, final String serviceUUID) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastAdvertiseTime < 1000) {
            // 如果距离上次广告发布不到1秒，则设置一个标志并直接返回
            advertiseThrottled = true;
        } else {
            // 否则，更新上次广告发布时间，并清除节流标志
            lastAdvertiseTime = currentTime;
            advertiseThrottled = false;
        }
        if (advertiseThrottled) {
            return;
        }
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();

        // The throttle time is already updated by this point, so a call rejected for a missing or
        // disabled adapter still blocks calls for the next second.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.e("Bluetooth", "Advertising android.permission error");
            return;
        }
        BluetoothLeAdvertiser bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        if (bluetoothLeAdvertiser != null) {
            AdvertiseSettings advertiseSettings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                    .setConnectable(false)  //禁止连接
                    .setTimeout(0) //广播时长
                    .build();
            // Manufacturer id under which manufacturerData is placed in the packet.
            final int devInfoKey = 0x4567;

            AdvertiseData serviceData = new AdvertiseData.Builder()
                    .addServiceUuid(new ParcelUuid(UUID.fromString(serviceUUID == null ? "0000ffd5-0000-1000-8000-00805f9b34fb" : serviceUUID)))
                    .addManufacturerData(devInfoKey, manufacturerData)
                    .setIncludeDeviceName(true)  //广播名字
                    .setIncludeTxPowerLevel(false)   //广播包中的TX功率级别
                    .build();

            // Advertising starts only when checkSelfPermission reports BLUETOOTH_ADVERTISE as granted;
            // otherwise it is only logged.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED) {
                // Each accepted call replaces the running advertisement with its own, under a fresh
                // callback. Failures arrive only through onStartFailure.
                if (advertiseCallback != null) bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                bluetoothLeAdvertiser.startAdvertising(advertiseSettings, serviceData, advertiseCallback = new AdvertiseCallback() {
                    @Override
                    public void onStartFailure(int errorCode) {
                        super.onStartFailure(errorCode);
                        Log.e("Bluetooth", "Advertising failed: " + errorCode);
                    }

                    @Override
                    public void onStartSuccess(AdvertiseSettings advertiseSettingsInEffect) {
                        super.onStartSuccess(advertiseSettingsInEffect);
                        Log.i("Bluetooth", "Advertising started successfully.");
                    }
                });
            } else {
                Log.e("Bluetooth", "Advertising " + Manifest.permission.BLUETOOTH_ADVERTISE + " failed");
            }
        }
    }
    public interface ServiceListener {
    }

    public class LocalBinder extends Binder {
        public BluetoothScanFLService getService() {
            return BluetoothScanFLService.this;
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Set when the service object is built, so an advertise call within one second of creation is
     * dropped.
     */
    private long lastAdvertiseTime = System.currentTimeMillis();
    private boolean advertiseThrottled = false;

    @Override
    public final void onCreate() {
        super.onCreate();
        // Configured before the loop below starts, since its first run scans at once; the 10000 ms
        // scan timeout is shorter than the 12000 ms re-post interval.
        ConnectionManager.getInstance().enableLog(false).setReconnect(2, 3000L).setConnectTimeout(5000L).setOperationTimeout(5000);
        ConnectionManager.getInstance().setScanRule(new ScanRule.Builder().setAutoConnect(false).setScanTimeout(10000L).build());

        // Guards against starting a second loop; run is called directly here, so the first scan
        // starts on this thread before onCreate returns.
        if (!running) {
            running = true;
            scanRunnable.run();

        }
    }

    @Override
    public final void onDestroy() {
        // Stops re-posting, but a run already queued on handler still executes once, scanning once
        // more before it sees false.
        running = false;
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // The advertiser is null while Bluetooth is off, and then nothing is advertised.
        BluetoothLeAdvertiser bluetoothLeAdvertiser = bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeAdvertiser();
        // Only the latest advertisement is tracked, so only that one is stopped.
        if (advertiseCallback != null && bluetoothLeAdvertiser != null) bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each run builds a new ScanResultCallback, which re-reads the FactoryMode preference; an
     * exception from scan is logged and the loop still re-posts.
     */
    public class ScanRunnable implements Runnable {

        @Override
        public final void run() {
            try {
                Log.i("BSCallback", "scan start init ~~~");
                ConnectionManager.getInstance().scan(new ScanResultCallback(BluetoothScanFLService.this));
            } catch (Exception e) {
                Log.i("BSCallback", "scan start  Exception ~~~" + e);
            }
            // 运行期间每12秒重新发起一次扫描
            if (running) {
                handler.postDelayed(this, 12000);

            }
        }
    }


}
