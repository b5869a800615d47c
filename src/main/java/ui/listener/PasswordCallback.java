/*
 * Handles the result of a password dialog on the password screen. The entered password is always
 * kept on the activity. Without the save flag it is sent to the selected address as a time
 * command. With the flag it builds a change frame from the stored and new passwords, sends it when
 * both have four characters, and then sends a null payload.
 */
package ui.listener;

import com.fl.light.ui.activity.PwdFLActivity;
import com.fl.light.utils.BleDeviceManager;
import com.fl.light.utils.PreferenceFLUtil;
import dialog.PasswordDialog;

public final class PasswordCallback implements PasswordDialog.PasswordDialogCallback {
    public final PwdFLActivity activity;
    public final boolean save;

    public PasswordCallback(PwdFLActivity activity, boolean save) {
        this.activity = activity;
        this.save = save;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onPassword(String pwd) {
        activity.pwdValue = pwd;
        if (!save) {
            BleDeviceManager manager = BleDeviceManager.getInstance();
            String address = activity.selectedAddress;
            manager.sendToMac(address, BleDeviceManager.buildTimeCommand(pwd));
            return;
        }
        // Reads the password stored under pwd plus the selected address.
        String oldPwd = (String) PreferenceFLUtil.getPreference("1234", "pwd" + activity.selectedAddress);
        BleDeviceManager manager = BleDeviceManager.getInstance();
        String address = activity.selectedAddress;
        // Both passwords must be exactly four characters, otherwise no change frame goes out and
        // only the null send below happens.
        if (oldPwd != null && oldPwd.length() == 4 && pwd != null && pwd.length() == 4) {
            // Old and new password digits framed by the start and end markers.
            byte[] timeEnablePwd = {(byte) -33, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) -3};
            // A non-numeric password leaves the digit slots at zero, but the frame is still sent.
            try {
                int oldValue = Integer.parseInt(oldPwd);
                int newValue = Integer.parseInt(pwd);
                // Each password is split into four decimal digits, so 1234 fills four slots with
                // 1, 2, 3 and 4.
                timeEnablePwd[1] = (byte) (oldValue / 1000);
                timeEnablePwd[2] = (byte) ((oldValue % 1000) / 100);
                timeEnablePwd[3] = (byte) ((oldValue % 100) / 10);
                timeEnablePwd[4] = (byte) (oldValue % 10);
                timeEnablePwd[5] = (byte) (newValue / 1000);
                timeEnablePwd[6] = (byte) ((newValue % 1000) / 100);
                timeEnablePwd[7] = (byte) ((newValue % 100) / 10);
                timeEnablePwd[8] = (byte) (newValue % 10);
            } catch (NumberFormatException ignored) {
            }
            manager.sendToMac(address, timeEnablePwd);
        }
        // This null send happens on every save path, whether or not the change frame was sent.
        manager.sendToMac(address, null);
    }
}
