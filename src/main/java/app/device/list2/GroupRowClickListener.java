/*
 * A tap on a row toggles its group only when the row is a group header; a tap on a device row does
 * nothing here.
 */
package app.device.list2;

import android.view.View;

/**
 * A tap on a group header collapses or expands that group.
 */
public final class GroupRowClickListener implements View.OnClickListener {
    public final DeviceGroupAdapter adapter;
    public final DeviceGroupAdapter.DeviceItemHolder holder;

    public GroupRowClickListener(DeviceGroupAdapter adapter, DeviceGroupAdapter.DeviceItemHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if (adapter.rows.get(holder.getAdapterPosition()).isGroup) {
            // Hands off to GroupExpandClickListener, whose backward header search stops at once on
            // this row.
            new GroupExpandClickListener(adapter, holder).onClick(v);
        }
    }
}
