package app.device.list2;

import android.view.View;

/**
 * Shows or hides the row's extra button (deleteView), which bind leaves as it is.
 */
public final class GroupMoreClickListener implements View.OnClickListener {
    public final DeviceGroupAdapter adapter;
    public final DeviceGroupAdapter.DeviceItemHolder holder;

    public GroupMoreClickListener(DeviceGroupAdapter adapter, DeviceGroupAdapter.DeviceItemHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        boolean shown = holder.deleteView.getVisibility() == View.VISIBLE;
        holder.deleteView.setVisibility(shown ? View.GONE : View.VISIBLE);
    }
}
