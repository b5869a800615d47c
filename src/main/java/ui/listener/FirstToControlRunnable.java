/*
 * Starts the control activity and then finishes the first activity, so pressing back afterwards
 * does not return to the first screen.
 */
package ui.listener;

import android.content.Intent;

import com.fl.light.ui.activity.ControleFLActivity;
import com.fl.light.ui.activity.FirstFLActivity;

public final class FirstToControlRunnable implements Runnable {
    public final FirstFLActivity activity;

    public FirstToControlRunnable(FirstFLActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.startActivity(new Intent(activity, ControleFLActivity.class));
        activity.finish();
    }
}
