package com.fl.light.utils;

import com.clj.fastble.data.BleDevice;

import ble.ConnectionManager;

/**
 * Resends the manager's pending command once a second and gives up after repeated silence.
 */
public final class CommandResender implements Runnable {
    public final BleDeviceManager controller;
    public final int[] attemptCount;
    public final BleDevice device;

    public CommandResender(BleDeviceManager controller, int[] attemptCount, BleDevice device) {
        this.controller = controller;
        this.attemptCount = attemptCount;
        this.device = device;
    }

    @Override
    public final void run() {
        // The one-element array lets the count be shared with whoever created it. On the fourth
        // run the count exceeds 3, so the device is disconnected and the rerun posted just above
        // is removed.
        ++attemptCount[0];
        byte[] command = BleDeviceManager.getInstance().pendingCommand;
        controller.sendToDevice(device, command);  //重发指令

        controller.handler.postDelayed(this, 1000L);

        if (attemptCount[0] > 3) {
            ConnectionManager.getInstance().disconnect(device);
            controller.handler.removeCallbacks(this);
        }
    }
}
