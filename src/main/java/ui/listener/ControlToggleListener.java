/*
 * Flips the control activity's select-all flag on each click and passes the new value to the
 * device manager's all-open setting.
 */
package ui.listener;

import android.view.View;

import com.fl.light.ui.activity.ControleFLActivity;
import com.fl.light.utils.BleDeviceManager;

public final class ControlToggleListener implements View.OnClickListener {
    public final ControleFLActivity activity;

    public ControlToggleListener(ControleFLActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // A false flag becomes true, and both the activity and the manager receive true.
        boolean allOpen = !activity.selectAll;
        activity.selectAll = allOpen;
        BleDeviceManager.getInstance().setAllOpen(allOpen);
    }
}
