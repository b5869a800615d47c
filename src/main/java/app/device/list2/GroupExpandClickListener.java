/*
 * Toggles a group's expanded flag in the adapter's flat row list, copies the new flag to the
 * device rows that follow the header, then redraws the whole list.
 */
package app.device.list2;

import android.view.View;

/**
 * Collapses or expands the group of the row: its header and all its devices.
 */
public final class GroupExpandClickListener implements View.OnClickListener {
    public final DeviceGroupAdapter adapter;
    public final DeviceGroupAdapter.DeviceItemHolder holder;

    public GroupExpandClickListener(DeviceGroupAdapter adapter, DeviceGroupAdapter.DeviceItemHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // Walks back from the tapped row to its group header, and row 0 is taken as the header
        // even if it is not a group; e.g. tapping row 5 under a header at row 3 checks rows 5, 4
        // and 3, giving header 3.
        int header = holder.getAdapterPosition();
        while (header > 0 && !adapter.rows.get(header).isGroup) {
            header--;
        }
        boolean expand = !adapter.rows.get(header).isExpand;
        adapter.rows.get(header).isExpand = expand;
        // The group's devices run until the next group row or the end of the list, and each of
        // them gets the header's new flag.
        for (int i = header + 1; i < adapter.rows.size() && !adapter.rows.get(i).isGroup; i++) {
            adapter.rows.get(i).isExpand = expand;
        }
        adapter.notifyDataSetChanged();
    }
}
