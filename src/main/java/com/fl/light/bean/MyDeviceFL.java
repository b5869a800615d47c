/*
 * Serializable entry for one device or group in a saved or displayed list, carrying its address,
 * name, id, type and its UI and connection state flags.
 */
package com.fl.light.bean;

import java.io.Serializable;

public class MyDeviceFL implements Serializable {
    public boolean isGroup;
    public boolean isExpand = true;
    public boolean isOpen = false;
    /**
     * Starts true; the scan callback reconnects a known device already in the adapter only while
     * isAuto is true, isConnecting is false and factory mode is off.
     */
    public boolean isAuto = true;
    public boolean isConnecting = false;
    public boolean isSucceed = false;
    public boolean isChecked = false;
    public boolean isFail = false;
    public boolean isDisConnect = false;
    public String MAC;
    public String NAME;
    public int ID;
    public int devtype;
    public long mTimestampNanos = 0;

    public MyDeviceFL(boolean isGroup, String MAC, String NAME, int ID, int devType) {
        this.isGroup = isGroup;
        this.MAC = MAC;
        this.NAME = NAME;
        this.ID = ID;
        this.devtype = devType;
    }

}
