/*
 * Handles one BLE device's notification channel. Once notifications are enabled it sends a status
 * query and, shortly after, a second fixed command. Each incoming packet is matched by its length
 * and leading bytes, then either updates the shared BleDeviceManager state or posts numbered
 * messages to the application handler. The status query is stored as the manager's pendingCommand
 * and guarded by a CommandResender, which this class cancels when the expected 18-byte reply
 * arrives. Details for each device are kept in controller.devices keyed by MAC address, and
 * password prompts are raised on the controller's UI host activity.
 */
package com.fl.light.utils;

import android.os.Handler;
import android.util.Log;

import com.clj.fastble.data.BleDevice;
import com.fl.light.MyApplication;
import com.fl.light.R;
import com.fl.light.bean.DeviceInfoFLBean;
import com.fl.light.ui.activity.ControleFLActivity;

import callback.BleDataCallback;

import ui.listener.ConnectCallback;
import ui.listener.PasswordSendRunnable;

import app.ble.exception.BleException;
import ble.Hex;

import dialog.PasswordDialog;

public final class BleNotifyHandler extends BleDataCallback {
    public final BleDeviceManager controller;
    public final Runnable timeoutTask;
    public final BleDevice device;

    public BleNotifyHandler(BleDeviceManager controller, CommandResender timeoutTask, BleDevice device) {
        this.controller = controller;
        this.timeoutTask = timeoutTask;
        this.device = device;
    }

    @Override
    public final void onNotifyFailure(BleException err) {
        Log.i("onNotifyFailure", "" + err.getDescription());
    }

    @Override
    public final void onNotifySuccess() {
        // Each new Handler is bound to the calling thread's Looper, so both tasks run on that
        // thread: the query 50 ms and the second command 300 ms after notifications are enabled.
        new Handler().postDelayed(new StatusQueryTask(), 50);
        new Handler().postDelayed(new TimeSyncTask(), 300);
    }
    public class StatusQueryTask implements Runnable {
        @Override
        public final void run() {
            byte[] query = new byte[]{-17, 1, 119};
            // Stored before sending, so CommandResender resends exactly these bytes if no reply
            // comes.
            controller.pendingCommand = query;
            controller.sendToDevice(device, query);
            // Resent each second until the 18-byte status reply cancels it; see CommandResender.
            controller.handler.postDelayed(timeoutTask, 1000L);
        }
    }
    public class TimeSyncTask implements Runnable {
        @Override
        public final void run() {
            controller.sendToDevice(device, new byte[]{-59, -16, 92});
        }
    }

    @Override
    public final void onDataReceived(byte[] data) {
        Hex.format(data, true);
        device.getMac();
        // Packets are tested by a series of independent ifs rather than a chain, so one packet can
        // match several of them. An 18-byte packet framed by these first and last bytes stops the
        // pending resend.
        if (data.length == 18 && data[0] == -7 && data[17] == -8)
            controller.handler.removeCallbacks(timeoutTask);

        if (data.length > 2 && data[0] == 102) {
            DeviceInfoFLBean deviceInfoExt;
            // An existing entry is reused so that flags set by other packets survive. A new bean
            // is built from this packet only the first time the MAC is seen.
            if (controller.devices.get(device.getMac()) == null) {
                deviceInfoExt = new DeviceInfoFLBean(data);
            } else {
                deviceInfoExt = controller.devices.get(device.getMac());
            }

            // Byte 2 sets the on/off flag, and any other value leaves open as it was.
            if (data[2] == 0x23) {
                deviceInfoExt.open = true;
            } else if (data[2] == 0x24) {
                deviceInfoExt.open = false;
            }

            deviceInfoExt.bleDevice = device;
            controller.devices.put(device.getMac(), deviceInfoExt);

            // listener is cast to ControleFLActivity, so any other listener type throws
            // ClassCastException here.
            if (controller.listener != null)
                ((ControleFLActivity) controller.listener).updateConnectedDevices(device.getMac());

            if (MyApplication.instance.handler != null) {
                MyApplication.instance.handler.sendEmptyMessage(1);
            }
        }

        if (data.length == 12 && data[0] == 47) {
            DeviceInfoFLBean deviceInfo = controller.devices.get(device.getMac());
            if (deviceInfo == null) {
                deviceInfo = new DeviceInfoFLBean(data);
            }

            boolean connect_need_pwd = false;
            // connect_need_pwd is set anew from byte 8 on each such packet, so a later packet can
            // clear it.
            if (data[8] == 1) {
                connect_need_pwd = true;
            }

            deviceInfo.connect_need_pwd = connect_need_pwd;
            deviceInfo.bleDevice = device;
            controller.devices.put(device.getMac(), deviceInfo);
        }

        if (data.length > 1 && data[0] == 112 && data[1] == -16) {
            if (MyApplication.instance.handler != null) {
                MyApplication.instance.handler.sendEmptyMessage(8);
            }
        }

        // The message number encodes the reply: 3 when the second byte is -16 and 4 for anything
        // else. The -80 family below maps -16 to 5, -18 to 7 and every other value to 6.
        if (data.length > 1 && data[0] == -96) {
            if (data[1] == -16) {
                if (MyApplication.instance.handler != null) {
                    MyApplication.instance.handler.sendEmptyMessage(3);
                }
            } else{
                if (MyApplication.instance.handler != null) {
                    MyApplication.instance.handler.sendEmptyMessage(4);
                }
            }
        }

        if (data.length > 1 && data[0] == -80) {
            if (data[1] == -16) {
                if (MyApplication.instance.handler != null) {
                    MyApplication.instance.handler.sendEmptyMessage(5);
                }
            } else if (data[1] == -18) {
                if (MyApplication.instance.handler != null) {
                    MyApplication.instance.handler.sendEmptyMessage(7);
                }
            } else{
                if (MyApplication.instance.handler != null) {
                    MyApplication.instance.handler.sendEmptyMessage(6);
                }
            }
        }

        if (data.length == 8) {
            String mac = device.getMac();
            byte[] value = controller.connectingDevices.get(mac);
            if (data.length == 8) {
                // Each of the six magicKey entries owns a 14-byte stride of the connecting-device
                // buffer. When an entry equals data[0], bytes 1, 2, 3, 5 and 6 are copied to
                // offsets 1, 5, 6, 8 and 14 within that stride. For example, entry 2 writes
                // value[29], [33], [34], [36] and [42].
                for (int i = 0; i < 6; i++) {
                    byte b = BleDeviceManager.magicKey[i];
                    if (b == data[0]) {
                        int index = i * 14;
                        value[index+5] = data[2];
                        value[index+6] = data[3];
                        value[index+8] = data[5];
                        value[index+1] = data[1];
                        value[index+14] = data[6];
                    }
                }

                controller.connectingDevices.put(mac, value);
            }
        }

        // Password handling on the UI host
        if (controller.uiHost != null) {
            ControleFLActivity activity = (ControleFLActivity)controller.uiHost;
            // This test looks only at the length and byte 8, not at the first byte, and waits 500
            // ms before PasswordSendRunnable runs.
            if (data.length == 12 && data[8] == 1) {
                new Handler().postDelayed(new PasswordSendRunnable(device), 500);
            }
            // A 4-byte reply starting with -96 whose second byte is not -16 opens a new
            // PasswordDialog, titled with the wrong-password string and given a ConnectCallback
            // for this activity and device.
            if (data.length == 4 && data[0] == -96 && data[1] != -16) {
                String title = activity.getString(R.string.wrong_pwd);
                String name = device.getName();
                new PasswordDialog(activity, title, name, new ConnectCallback(activity, device)).show();
            }
        }
    }
}
