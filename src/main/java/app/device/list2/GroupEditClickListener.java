/*
 * Edit button of a group-list row; it renames the row by handing the click to a
 * GroupRenameClickListener built for the same adapter and holder.
 */
package app.device.list2;

import android.view.View;

/**
 * Renames the row, as GroupRenameClickListener does.
 */
public final class GroupEditClickListener implements View.OnClickListener {
    public final DeviceGroupAdapter adapter;
    public final DeviceGroupAdapter.DeviceItemHolder holder;

    public GroupEditClickListener(DeviceGroupAdapter adapter, DeviceGroupAdapter.DeviceItemHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // A new delegate is built on each click, and it reads the holder's position at that
        // moment.
        new GroupRenameClickListener(adapter, holder).onClick(v);
    }
}
