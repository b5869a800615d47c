package com.fl.light.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named group of devices. Serializable, as it travels in bundles and in the saved JSON.
 */
public class DmFLGroup implements Serializable {
    public String name;
    public int id;
    public List<MyDeviceFL> myDevices = new ArrayList<>();
    public boolean isExpand = true;
    public boolean isCheck = false;
    public boolean isoOpen = false;
}
