package ui.listener;

import android.app.Activity;
import android.view.View;

/**
 * The title bar's back icon closes its screen.
 */
public final class BackClickListener implements View.OnClickListener {
    public final Activity activity;

    public BackClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
