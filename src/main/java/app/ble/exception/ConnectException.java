/*
 * BLE connection error that keeps the BluetoothGatt handle and its status alongside the shared
 * code and description, and prints all of them.
 */
package app.ble.exception;

import android.bluetooth.BluetoothGatt;

public class ConnectException extends BleException {

    private int           gattStatus;
    private BluetoothGatt bluetoothGatt;

    public ConnectException(BluetoothGatt bluetoothGatt, int gattStatus) {
        // Uses code 101, which GattException also uses, so the code alone cannot tell the two
        // apart.
        super(101, "Gatt Exception Occurred! ");
        this.bluetoothGatt = bluetoothGatt;
        this.gattStatus = gattStatus;
    }

    @Override
    public String toString() {
        return "ConnectException{" +
                "gattStatus=" + gattStatus +
                ", bluetoothGatt=" + bluetoothGatt +
                "} " + super.toString();
    }
}
