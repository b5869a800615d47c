/*
 * Holds a light's colour, brightness and strobe values read from bytes 3 to 6 of a 12-byte packet,
 * plus the scanned device, its name, address and password.
 */
package com.fl.light.bean;

import com.clj.fastble.data.BleDevice;

public class DeviceInfoFLBean {
    public BleDevice bleDevice;
    public int yColor;
    public int wColor;
    public int brightness;

    public int Strobing;//爆闪频率
    public boolean connect_need_pwd = false;
    public boolean open = false;

    public String NAME, MAC;
    public String pwd;

    /**
     * The constructor and setDeviceInfoBean apply the same parse; any other length leaves the
     * fields unchanged, and bytes are stored signed, so 0xC8 reads as -56.
     */
    public DeviceInfoFLBean(byte[] bytes) {
        if (bytes == null || bytes.length != 12)
            return;
        yColor = bytes[3];
        wColor = bytes[4];
        brightness = bytes[5];
        Strobing = bytes[6];
    }
    public int getLedNumber() {
        return 0;
    }
    public void setDeviceInfoBean(byte[] bytes){
        if (bytes == null || bytes.length != 12)
            return;
        yColor = bytes[3];
        wColor = bytes[4];
        brightness = bytes[5];
        Strobing = bytes[6];
    }

    public int getRunModeNextTime() {
        return 0;
    }


}
