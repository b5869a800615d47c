/*
 * BLE error that carries only a GATT status value, under the same code 101 and description that
 * ConnectException uses.
 */
package app.ble.exception;

public class GattException extends BleException {

    private int           gattStatus;

    public GattException(int gattStatus) {
        super(101, "Gatt Exception Occurred! ");
        this.gattStatus = gattStatus;
    }

    @Override
    public String toString() {
        return "GattException{" +
                "gattStatus=" + gattStatus +
                "} " + super.toString();
    }
}
