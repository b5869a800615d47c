// Small replacement for the BLE library that is not served by any registry here:
// a scanned or connected remote device with the scan record it advertised.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    public final BluetoothDevice device;
    public byte[] scanRecord;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getName() {
        return device.getName();
    }

    public String getMac() {
        return device.getAddress();
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
