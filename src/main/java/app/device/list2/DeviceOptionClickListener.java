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
        DeviceOptionAdapter options = adapter;
        int index = position;
        // selectItem always selects, so clicking the selected row again keeps it selected.
        options.selectItem(index);
        // Selection still changes when no listener is set.
        if (options.optionListener == null) return;
        int pos = position;
        // Position 0 goes to onPrimaryOption. Every other position goes to onSecondaryOption, with
        // its index passed through.
        if (pos == 0) {
            options.optionListener.onPrimaryOption(pos);
        } else if (pos == 1) {
            options.optionListener.onSecondaryOption(pos);
        } else {
            options.optionListener.onSecondaryOption(pos);
        }
    }
}
