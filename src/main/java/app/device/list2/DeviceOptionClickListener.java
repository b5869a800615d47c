/*
 * Handles a click on a two-option row by selecting that option outright, then reporting it to the
 * adapter's option listener if one is set.
 */
package app.device.list2;

import android.view.View;

public final class DeviceOptionClickListener implements View.OnClickListener {
    public final DeviceOptionAdapter adapter;
    public final int position;
    public final DeviceOptionAdapter.DeviceOptionHolder holder;

    public DeviceOptionClickListener(DeviceOptionAdapter options, int idx, DeviceOptionAdapter.DeviceOptionHolder optionHolder) {
        adapter = options;
        position = idx;
        holder = optionHolder;
    }

    @Override
    public void onClick(View v) {
        // Selection happens even when no listener is set. Position 0 goes to onPrimaryOption, and
        // every other position goes to onSecondaryOption.
        adapter.selectItem(position);
        if (adapter.optionListener == null) return;
        if (position == 0) {
            adapter.optionListener.onPrimaryOption(position);
        } else if (position == 1) {
            adapter.optionListener.onSecondaryOption(position);
        } else {
            adapter.optionListener.onSecondaryOption(position);
        }
    }
}
