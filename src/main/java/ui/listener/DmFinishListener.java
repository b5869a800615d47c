/*
 * Finishes the DmActivity it holds each time the bound view is clicked, closing that screen.
 */
package ui.listener;

import android.view.View;

import com.fl.light.ui.activity.DmActivity;

public final class DmFinishListener implements View.OnClickListener {
    public final DmActivity activity;

    public DmFinishListener(DmActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.finish();
    }
}
