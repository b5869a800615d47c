package ui.listener;

import com.clj.fastble.data.BleDevice;
import com.fl.light.utils.BleDeviceManager;
import com.fl.light.utils.PreferenceFLUtil;

/**
 * Sends the password stored under "pwd" plus the MAC, the same key ConnectCallback writes.
 */
public final class PasswordSendRunnable implements Runnable {
    public final BleDevice device;

    public PasswordSendRunnable(BleDevice bleDevice) {
        this.device = bleDevice;
    }

    @Override
    public void run() {
        String password = (String) PreferenceFLUtil.getPreference("1234", "pwd" + device.getMac());
        BleDeviceManager.getInstance().sendToDevice(device, BleDeviceManager.buildTimeCommand(password));
    }
}
