package com.fl.light.service;

import com.fl.light.MyApplication;

/**
 * AIStar/TRI lights take their commands by advertisement: each command goes to the bound scan
 * service's advertise path. Nothing is sent while no service is bound.
 */
public class AiController {
    public final MyApplication app;

    public AiController(MyApplication app) {
        this.app = app;
    }

    public void sendCommand(byte[] command, String serviceUUID) {
        BluetoothScanFLService service = app.scanService;
        if (service != null && command != null) {
            service.advertise(command, serviceUUID);
        }
    }
}
