// Small replacement for the BLE library that is not served by any registry here:
// the android scan callback of one scan; turns results into BleDevices.
package ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class LeScanEvents extends ScanCallback {
    public final DeviceScanCallback callback;
    public final List<BleDevice> devices = new ArrayList<>();
    public final Set<String> macs = new HashSet<>();

    LeScanEvents(DeviceScanCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BleDevice device = new BleDevice(result.getDevice());
        if (result.getScanRecord() != null) {
            device.setScanRecord(result.getScanRecord().getBytes());
        }
        callback.onRawResult(device);
        if (macs.add(device.getMac())) {
            devices.add(device);
            callback.onDeviceFound(device);
        }
    }
}
