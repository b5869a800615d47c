// Small replacement for the BLE library that is not served by any registry here:
// the outcome of ConnectionManager.write, delivered on the writing thread.
package ble;

import app.ble.exception.BleException;

public abstract class WriteCallback {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
