/*
 * Shows device groups as one flat list in which each group becomes a header row followed by its
 * device rows, stored in a SparseArray keyed by adapter position. The constructor and setGroups()
 * build these rows from a group list and mark everything expanded; collapsing works by giving
 * device rows zero height during binding rather than removing them. renameDevice() edits a name in
 * both the rows and the cached group list for key, saves the whole cache through PreferenceFLUtil,
 * then calls rebuildGroups(), which turns the rows back into DmFLGroup objects linked by id.
 */
package app.device.list2;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fl.light.R;
import com.fl.light.bean.DmFLGroup;
import com.fl.light.bean.MyDeviceFL;
import com.fl.light.utils.PreferenceFLUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DeviceGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Flattened rows: each group header followed by its devices
    public final SparseArray<MyDeviceFL> rows = new SparseArray<>();
    /**
     * Selects which entry of groupCache renameDevice() reads, edits and writes back.
     */
    public final String key;
    public List<DmFLGroup> groups;
    /**
     * Map supplied by the caller and saved in full by renameDevice(); only the entry under key is
     * changed here.
     */
    public final Hashtable<String, List<DmFLGroup>> groupCache;
    /**
     * Set true after every renameDevice() call, whether or not a name actually changed; nothing in
     * this class clears it.
     */
    public boolean dirty = false;

    // Renames the row at position unless another row already uses newName, then persists the groups
    public static void renameDevice(DeviceGroupAdapter adapter, int position, String newName, boolean isGroup) {
        // Both flags test newName against every row, headers and devices alike, so a group cannot
        // take a device's name or the reverse. Only the flag that matches isGroup is used
        // afterwards.
        boolean groupNameAvailable = true;
        boolean deviceNameAvailable = true;
        for (int i = 0; i < adapter.rows.size(); i++) {
            MyDeviceFL row = adapter.rows.get(adapter.rows.keyAt(i));
            if (row != null && isGroup && row.NAME.equals(newName)) {
                groupNameAvailable = false;
            }
            if (row != null && !isGroup && row.NAME.equals(newName)) {
                deviceNameAvailable = false;
            }
        }
        Hashtable<String, List<DmFLGroup>> cache = adapter.groupCache;
        String key = adapter.key;
        List<DmFLGroup> groups = cache.get(key);
        // Every cached group whose name equals the row's old name is renamed, so duplicate old
        // names all change together; the row itself is renamed after that. If the name is taken,
        // nothing is renamed, but the cache is still saved and the groups rebuilt.
        if (isGroup && groupNameAvailable) {
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).name.equals(adapter.rows.get(position).NAME)) {
                    groups.get(i).name = newName;
                }
            }
            adapter.rows.get(position).NAME = newName;
            adapter.rows.put(position, adapter.rows.get(position));
        }
        if (!isGroup && deviceNameAvailable) {
            for (int i = 0; i < groups.size(); i++) {
                for (int j = 0; j < groups.get(i).myDevices.size(); j++) {
                    // Devices are matched by their old name across all cached groups, not by group
                    // or position.
                    if (groups.get(i).myDevices.get(j).NAME.equals(adapter.rows.get(position).NAME)) {
                        groups.get(i).myDevices.get(j).NAME = newName;
                    }
                }
            }
            adapter.rows.get(position).NAME = newName;
            adapter.rows.put(position, adapter.rows.get(position));
        }
        // Writes the whole cache, not only this key, then rebuilds the groups field from the rows
        // so that it carries the new name.
        cache.put(key, groups);
        PreferenceFLUtil.saveAllDevices(cache);
        adapter.dirty = true;
        adapter.rebuildGroups();
    }

    /**
     * One layout holds both a group header part and a device part; binding shows one of them and
     * hides the other.
     */
    public class DeviceItemHolder extends RecyclerView.ViewHolder {
        public final ImageView arrowView;
        public final ImageView dragView;
        public final RelativeLayout groupRow;
        public final RelativeLayout deviceRow;
        public final TextView groupNameView;
        public final TextView deviceNameView;
        public final ImageView deleteView;
        public final TextView moreView;
        public final ImageView renameView;
        public final TextView favoriteView;

        public DeviceItemHolder(View view) {
            super(view);
            arrowView = view.findViewById(R.id.tv_expand_collapse);
            dragView = view.findViewById(R.id.ic_drag);
            groupRow = view.findViewById(R.id.rl_group);
            deviceRow = view.findViewById(R.id.rl_device);
            groupNameView = view.findViewById(R.id.tv_group_name);
            deviceNameView = view.findViewById(R.id.tv_device_name);
            deleteView = view.findViewById(R.id.iv_detete_device);
            moreView = view.findViewById(R.id.tv_more);
            renameView = view.findViewById(R.id.iv_edit_device);
            favoriteView = view.findViewById(R.id.tv_favorite_device);
        }
    }

    public DeviceGroupAdapter(List<DmFLGroup> groupList, String key,
                              Hashtable<String, List<DmFLGroup>> cache) {
        // The rows are built from groupList, and groups keeps that same list object.
        groupCache = cache;
        this.key = key;
        groups = groupList;
        int row = 0;
        for (int i = 0; i < groupList.size(); i++) {
            groupList.get(i).isExpand = true;
            // The header row is built from the group's name and id, and rebuildGroups() later uses
            // that id to reattach device rows. Example: group A with two devices and group B with
            // one give rows 0 A, 1, 2, 3 B, 4.
            rows.put(row, new MyDeviceFL(true, "", groupList.get(i).name, groupList.get(i).id, 0));
            row++;
            for (int j = 0; j < groupList.get(i).myDevices.size(); j++) {
                groupList.get(i).myDevices.get(j).isExpand = true;
                // Device objects go into rows as they are, so renaming a device row also changes
                // the device held in that group list.
                rows.put(row, groupList.get(i).myDevices.get(j));
                row++;
            }
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public long getItemId(int index) {
        return super.getItemId(index);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
    }

    /**
     * Empty: RecyclerView binds through the payload overload below, whose base call lands here, so
     * all binding lives in that overload.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        DeviceItemHolder deviceHolder = (DeviceItemHolder) holder;
        View itemView = deviceHolder.itemView;
        if (rows.get(deviceHolder.getAdapterPosition()).isExpand) {
            ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // Collapsed devices get height 0 instead of being removed, so row keys still match
            // adapter positions.
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemView.setLayoutParams(lp);
            deviceHolder.arrowView.setRotation(0);
        } else {
            // Collapsed: hide device rows, keep group headers visible
            if (!rows.get(deviceHolder.getAdapterPosition()).isGroup) {
                ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                lp.height = 0;
                itemView.setLayoutParams(lp);
            }
            // The arrow is rotated 0 for expanded rows and 90 for collapsed ones, headers
            // included; a collapsed header's height is left unchanged.
            deviceHolder.arrowView.setRotation(90);
        }
        // The first row is always the first group's header when any group exists, and it hides its
        // delete and more buttons. Other rows show more, while delete keeps whatever visibility
        // the layout or an earlier bind gave it.
        if (deviceHolder.getAdapterPosition() == 0) {
            deviceHolder.deleteView.setVisibility(View.GONE);
            deviceHolder.moreView.setVisibility(View.GONE);
        } else {
            deviceHolder.moreView.setVisibility(View.VISIBLE);
        }
        if (rows.get(deviceHolder.getAdapterPosition()).isGroup) {
            deviceHolder.groupRow.setVisibility(View.VISIBLE);
            deviceHolder.deviceRow.setVisibility(View.GONE);
            deviceHolder.groupNameView.setText(rows.get(deviceHolder.getAdapterPosition()).NAME);
        } else {
            deviceHolder.groupRow.setVisibility(View.GONE);
            deviceHolder.deviceRow.setVisibility(View.VISIBLE);
            // Device label: the MAC when the name is empty. For names carrying the marker prefix,
            // it is the marker plus parts[1], the text after the first hyphen, falling back to the
            // full name when that text is missing. Any other name is shown as it is.
            if (TextUtils.isEmpty(rows.get(deviceHolder.getAdapterPosition()).NAME)) {
                deviceHolder.deviceNameView.setText(rows.get(deviceHolder.getAdapterPosition()).MAC);
            } else if (rows.get(deviceHolder.getAdapterPosition()).NAME.contains("QStar~")) {
                String[] parts = rows.get(deviceHolder.getAdapterPosition()).NAME.split("-");
                if (parts.length > 1 && !TextUtils.isEmpty(parts[1])) {
                    deviceHolder.deviceNameView.setText("QStar~" + parts[1]);
                } else {
                    deviceHolder.deviceNameView.setText(rows.get(deviceHolder.getAdapterPosition()).NAME);
                }
            } else {
                deviceHolder.deviceNameView.setText(rows.get(deviceHolder.getAdapterPosition()).NAME);
            }
            // Only device rows get a touch listener on the drag handle.
            deviceHolder.dragView.setOnTouchListener(new GroupTouchListener(this, deviceHolder));
        }
        // Listeners are made on every bind and hold this adapter and the holder, not a fixed
        // position.
        itemView.setOnClickListener(new GroupRowClickListener(this, deviceHolder));
        deviceHolder.deleteView.setOnClickListener(new GroupExpandClickListener(this, deviceHolder));
        deviceHolder.renameView.setOnClickListener(new GroupEditClickListener(this, deviceHolder));
        deviceHolder.moreView.setOnClickListener(new GroupMoreClickListener(this, deviceHolder));
        deviceHolder.favoriteView.setOnClickListener(new GroupRenameClickListener(this, deviceHolder));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new DeviceItemHolder(LayoutInflater.from(
            viewGroup.getContext()).inflate(R.layout.view_device_item, viewGroup, false));
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView rv) {
        super.onDetachedFromRecyclerView(rv);
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
    }

    // Rebuilds the group list from the flattened rows, attaching devices by group id
    public final void rebuildGroups() {
        if (groups != null) {
            // Refilled in place, so DmActivity.items, the same list, keeps the edited groups.
            groups.clear();
        } else {
            groups = new ArrayList<>();
        }
        // Rows are read by keys 0 to size-1, matching how the constructor and setGroups() number
        // them; the null checks skip any missing key.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) != null && rows.get(i).isGroup) {
                DmFLGroup group = new DmFLGroup();
                group.name = rows.get(i).NAME;
                group.id = rows.get(i).ID;
                groups.add(group);
            }
        }
        for (int i = 0; i < groups.size(); i++) {
            // Devices attach by comparing their ID with the group id, not by where they sit in the
            // rows. Example: rows G5, D(ID 5), G7, D(ID 5) give group 5 both devices and group 7
            // none. A device whose ID matches no group is dropped, and one matching two groups is
            // added to both.
            for (int j = 0; j < rows.size(); j++) {
                if (rows.get(j) != null && !rows.get(j).isGroup
                    && groups.get(i).id == rows.get(j).ID) {
                    groups.get(i).myDevices.add(rows.get(j));
                }
            }
        }
    }

    /**
     * Same flattening as the constructor, then redraws. The groups field keeps its old list.
     */
    public final void setGroups(List<DmFLGroup> groupList) {
        // Also resets every group and device to expanded, discarding any collapsed state.
        int row = 0;
        // Cleared before refilling so that rows from a longer earlier list do not remain at high
        // keys.
        rows.clear();
        for (int i = 0; i < groupList.size(); i++) {
            groupList.get(i).isExpand = true;
            rows.put(row, new MyDeviceFL(true, "", groupList.get(i).name, groupList.get(i).id, 0));
            row++;
            for (int j = 0; j < groupList.get(i).myDevices.size(); j++) {
                groupList.get(i).myDevices.get(j).isExpand = true;
                rows.put(row, groupList.get(i).myDevices.get(j));
                row++;
            }
        }
        notifyDataSetChanged();
    }

}
