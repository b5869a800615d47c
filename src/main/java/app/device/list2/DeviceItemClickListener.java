package app.device.list2;

import android.view.View;

/**
 * Click handler for one DeviceOptionAdapter tile. The position is fixed when the tile is bound.
 */
public final class DeviceItemClickListener implements View.OnClickListener {
    public final DeviceOptionAdapter adapter;
    public final int position;
    public final DeviceOptionAdapter.DeviceOptionHolder holder;

    public DeviceItemClickListener(DeviceOptionAdapter options, int index, DeviceOptionAdapter.DeviceOptionHolder optionHolder) {
        adapter = options;
        position = index;
        holder = optionHolder;
    }

    @Override
    public void onClick(View v) {
        // Read the flag before this call, because toggleItem flips it.
        boolean newSelected = !adapter.items.get(position).isSelect;
        adapter.toggleItem(position);
        if (adapter.selectListener == null) return;
        if (newSelected) {
            adapter.selectListener.onItemSelected(position);
        } else {
            adapter.selectListener.onSelectionCleared();
        }
    }
}
