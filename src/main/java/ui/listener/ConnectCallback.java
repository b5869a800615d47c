package ui.listener;

import android.text.TextUtils;

import ble.ConnectionManager;
import app.device.list.DeviceListAdapter;
import com.clj.fastble.data.BleDevice;
import com.fl.light.bean.DmFLGroup;
import com.fl.light.bean.MyDeviceFL;
import com.fl.light.ui.activity.ControleFLActivity;
import com.fl.light.utils.BleDeviceManager;
import com.fl.light.utils.PreferenceFLUtil;
import dialog.PasswordDialog;

import java.util.Iterator;

public final class ConnectCallback implements PasswordDialog.PasswordDialogCallback {
    public final ControleFLActivity activity;

    public ConnectCallback(ControleFLActivity controleActivity, BleDevice bleDevice) {
        this.activity = controleActivity;
        this.device = bleDevice;
    }

    // Stops auto-connecting to the matching devices and drops the connection.
    @Override
    public void onCancel() {
        DeviceListAdapter deviceListAdapter = this.activity.deviceAdapter;
        String mac = device.getMac();
        // A null or empty MAC skips the matching, but the device is still disconnected.
        if (!TextUtils.isEmpty(mac)) {
            Iterator<DmFLGroup> groupIterator = deviceListAdapter.groups.iterator();
            while (groupIterator.hasNext()) {
                Iterator<MyDeviceFL> deviceIterator = groupIterator.next().myDevices.iterator();
                while (deviceIterator.hasNext()) {
                    MyDeviceFL myDevice = deviceIterator.next();
                    // Matching is by substring, so every device in every group whose MAC appears
                    // in this one loses auto-connect.
                    if (mac.contains(myDevice.MAC)) {
                        myDevice.isAuto = false;
                    }
                }
            }
        }
        ConnectionManager.getInstance().disconnect(device);
    }

    /**
     * Sends the password, then stores it under "pwd" plus the MAC. The store happens whatever the
     * device replies.
     */
    @Override
    public final void onPassword(String pwd) {
        BleDeviceManager bleDeviceManager = BleDeviceManager.getInstance();
        byte[] timeCommand = BleDeviceManager.buildTimeCommand(pwd);
        bleDeviceManager.sendToDevice(device, timeCommand);
        PreferenceFLUtil.putPreference(pwd, "pwd" + device.getMac());
    }

    public final BleDevice device;
}
