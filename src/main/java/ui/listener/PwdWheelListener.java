/*
 * Keeps a reference to the password activity as a wheel item-click listener, declaring no handler
 * of its own.
 */
package ui.listener;

import com.fl.light.ui.activity.PwdFLActivity;
import com.fl.light.ui.views.wh.WheelView;

public final class PwdWheelListener implements WheelView.OnItemClickListener {
    public final PwdFLActivity activity;

    public PwdWheelListener(PwdFLActivity activity) {
        this.activity = activity;
    }
}
