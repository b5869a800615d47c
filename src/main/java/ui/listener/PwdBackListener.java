/*
 * Finishes the PwdFLActivity it holds on each click of the bound view.
 */
package ui.listener;

import android.view.View;

import com.fl.light.ui.activity.PwdFLActivity;

public final class PwdBackListener implements View.OnClickListener {
    public final PwdFLActivity activity;

    public PwdBackListener(PwdFLActivity pwdFLActivity) {
        this.activity = pwdFLActivity;
    }

    @Override
    public void onClick(View v) {
        this.activity.finish();
    }
}
