package app.device.list2;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fl.light.bean.MyDeviceFL;
import com.fl.light.utils.PreferenceFLUtil;

import java.util.ArrayList;

/**
 * Drag handle of a device row: where the finger is lifted, the device joins the group of the row
 * under it.
 */
public final class GroupTouchListener implements View.OnTouchListener {
    public final DeviceGroupAdapter adapter;
    public final DeviceGroupAdapter.DeviceItemHolder holder;

    public GroupTouchListener(DeviceGroupAdapter adapter, DeviceGroupAdapter.DeviceItemHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        RecyclerView list = (RecyclerView) holder.itemView.getParent();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Keeps the list from taking the gesture as a scroll.
            list.requestDisallowInterceptTouchEvent(true);
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        View under = list.findChildViewUnder(event.getRawX() - at[0], event.getRawY() - at[1]);
        if (under == null) {
            return true;
        }
        int header = list.getChildAdapterPosition(under);
        while (header > 0 && !adapter.rows.get(header).isGroup) {
            header--;
        }
        MyDeviceFL device = adapter.rows.get(holder.getAdapterPosition());
        device.ID = adapter.rows.get(header).ID;
        // Devices attach to the group whose id equals their ID.
        adapter.rebuildGroups();
        // Saved as a rename is, in a list of its own: AddGroupListener adds a new group to both
        // lists, so one shared list would get it twice.
        adapter.groupCache.put(adapter.key, new ArrayList<>(adapter.groups));
        PreferenceFLUtil.saveAllDevices(adapter.groupCache);
        adapter.setGroups(adapter.groups);
        adapter.dirty = true;
        return true;
    }
}
