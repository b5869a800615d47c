/*
 * Renames a group-list row: a click opens an InputDialog prefilled with the row's NAME, and a
 * confirmed name reaches DeviceGroupAdapter.renameDevice through RenameCallback, which then
 * redraws the list.
 */
package app.device.list2;

import android.app.Activity;
import android.view.View;

import com.fl.light.bean.MyDeviceFL;

import dialog.InputDialog;

/**
 * Asks for a new name for the row (group or device) and renames it through renameDevice.
 */
public final class GroupRenameClickListener implements View.OnClickListener {
    public final DeviceGroupAdapter adapter;
    public final DeviceGroupAdapter.DeviceItemHolder holder;

    public GroupRenameClickListener(DeviceGroupAdapter adapter, DeviceGroupAdapter.DeviceItemHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The position and group flag are captured now and carried in the callback, because the
        // dialog answers later.
        int position = holder.getAdapterPosition();
        MyDeviceFL row = adapter.rows.get(position);
        // InputDialog takes an Activity, so the clicked view's context must be one.
        new InputDialog((Activity) v.getContext(), row.NAME, new RenameCallback(adapter, position, row.isGroup)).show();
    }

    /**
     * Holds what the rename needs after the dialog closes; the position is not read again, so it
     * names the row as it stood when the dialog opened.
     */
    public static class RenameCallback implements InputDialog.InputCallback {
        public final DeviceGroupAdapter adapter;
        public final int position;
        public final boolean isGroup;

        public RenameCallback(DeviceGroupAdapter adapter, int position, boolean isGroup) {
            this.adapter = adapter;
            this.position = position;
            this.isGroup = isGroup;
        }

        @Override
        public void onInput(String text) {
            // InputDialog calls this only with a non-empty name.
            DeviceGroupAdapter.renameDevice(adapter, position, text, isGroup);
            adapter.notifyDataSetChanged();
        }

        /**
         * A cancel leaves the row unchanged.
         */
        @Override
        public void onCancel() {
        }
    }
}
