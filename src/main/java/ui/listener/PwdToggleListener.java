/*
 * Applies the password switch for the selected device. Turning it on shows the password text,
 * loads the stored password into the activity and sends a need-password update. After a short
 * delay it then sends the stored password as a time command. Turning it off hides the text and
 * sends only the update. Clicks with no selected address do nothing.
 */
package ui.listener;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.fl.light.ui.activity.PwdFLActivity;
import com.fl.light.utils.BleDeviceManager;
import com.fl.light.utils.PreferenceFLUtil;

public final class PwdToggleListener implements View.OnClickListener {
    public final PwdFLActivity activity;

    public PwdToggleListener(PwdFLActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (TextUtils.isEmpty(activity.selectedAddress)) {
            return;
        }
        if (activity.pwdSwitch.isChecked()) {
            activity.pwdText.setVisibility(View.VISIBLE);
            // The stored password is captured in a final local, so the delayed task sends the
            // value read at click time.
            final String pwdValue = activity.pwdValue = (String) PreferenceFLUtil.getPreference("1234", "pwd" + activity.selectedAddress);
            final BleDeviceManager manager = BleDeviceManager.getInstance();
            final String address = activity.selectedAddress;
            manager.sendToMac(address, BleDeviceManager.getInstance().updateNeedPwd(activity.selectedAddress, true));
            // Sends the stored password shortly after the password requirement is switched on.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    manager.sendToMac(address, BleDeviceManager.buildTimeCommand(pwdValue));
                }
            }, 100L);
            return;
        }
        activity.pwdText.setVisibility(View.GONE);
        BleDeviceManager.getInstance().sendToMac(activity.selectedAddress, BleDeviceManager.getInstance().updateNeedPwd(activity.selectedAddress, false));
    }
}
