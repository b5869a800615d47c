package app.device.list2;

import android.view.View;

/**
 * Long press on a DeviceOptionAdapter tile: toggles it like a click.
 */
public final class DeviceItemLongClickListener implements View.OnLongClickListener {
    public final DeviceOptionAdapter adapter;
    public final int position;
    public final DeviceOptionAdapter.DeviceOptionHolder holder;

    public DeviceItemLongClickListener(DeviceOptionAdapter options, int index, DeviceOptionAdapter.DeviceOptionHolder optionHolder) {
        adapter = options;
        position = index;
        holder = optionHolder;
    }

    @Override
    public boolean onLongClick(View v) {
        boolean newSelected = !adapter.items.get(position).isSelect;
        adapter.toggleItem(position);
        if (adapter.selectListener != null) {
            if (newSelected) {
                adapter.selectListener.onItemSelected(position);
            } else {
                adapter.selectListener.onSelectionCleared();
            }
        }
        // Returning true consumes the press, so the click listener does not also toggle the tile.
        return true;
    }
}
