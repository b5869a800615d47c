/*
 * Opens the password dialog in save mode on click, but only once an address is selected. With no
 * address the click is ignored.
 */
package ui.listener;

import android.text.TextUtils;
import android.view.View;

import com.fl.light.ui.activity.PwdFLActivity;

public final class PwdConfirmListener implements View.OnClickListener {
    public final PwdFLActivity activity;

    public PwdConfirmListener(PwdFLActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (TextUtils.isEmpty(activity.selectedAddress)) {
            return;
        }
        PwdFLActivity.showPwdDialog(activity, true);
    }
}
