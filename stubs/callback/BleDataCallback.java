// Small replacement for the BLE library that is not served by any registry here:
// told when notifications on a characteristic are on, and handed every value it notifies.
package callback;

import app.ble.exception.BleException;

public abstract class BleDataCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onDataReceived(byte[] data);
}
