// Small replacement for the BLE library that is not served by any registry here:
// the events of ConnectionManager.scan.
package ble;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class DeviceScanCallback {
    public abstract void onScanStarted(boolean success);

    // Called once per MAC in a scan.
    public void onDeviceFound(BleDevice device) {
    }

    // Called for every advertisement received.
    public abstract void onRawResult(BleDevice device);

    public abstract void onScanFinished(List<BleDevice> devices);
}
