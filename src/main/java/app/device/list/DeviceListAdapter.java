/*
 * Backs an expandable list in which each group row shows a name, a select-all state and a combined
 * on/off icon, and each child row shows one device with its connection and switch state.
 * updateGroups takes the caller's list, resets per-device flags from BleDeviceManager's connection
 * state, and then redraws. Row binding reads the manager's shared devices table for switch state
 * and writes derived flags back into the model objects. The click listeners send connect,
 * disconnect and open requests to the manager or edit its blockedDevices map, and the select
 * listeners then redraw so getGroupView recomputes group state.
 */
package app.device.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fl.light.R;
import com.fl.light.bean.DeviceInfoFLBean;
import com.fl.light.bean.DmFLGroup;
import com.fl.light.bean.MyDeviceFL;
import com.fl.light.utils.BleDeviceManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class DeviceListAdapter extends BaseExpandableListAdapter {
    public final Context     context;
    /**
     * Public and mutable; updateGroups stores the caller's list reference itself, so later edits
     * to that list appear here on the next redraw.
     */
    public       List<DmFLGroup> groups = new ArrayList<>();

    public DeviceListAdapter(final Context context) {
        this.context = context;
    }

    /**
     * 加载数据
     *
     * @param mGroups
     */
    public void updateGroups(final List<DmFLGroup> mGroups) {
        // A null argument keeps the current groups, but the method still notifies the view below.
        if(mGroups!=null)
            groups = mGroups;

        if (mGroups != null) {
            // Every device with a MAC is flagged for auto-connect. Connected devices are marked
            // succeeded, and the rest have connecting, succeeded, checked and open cleared. isFail
            // and isDisConnect are left as they were.
            for (DmFLGroup deviceGroup : mGroups) {
                if (deviceGroup != null)
                    for (MyDeviceFL device : deviceGroup.myDevices) {
                        // The list myDevices is iterated without a null check, so each non-null
                        // group must hold a non-null list.
                        if (device != null && !TextUtils.isEmpty(device.MAC)) {
                            device.isAuto = true;
                            if (BleDeviceManager.getInstance().isDeviceConnected(device.MAC)) {
                                device.isSucceed = true;
                            } else {
                                device.isConnecting = false;
                                device.isSucceed = false;
                                device.isChecked = false;
                                device.isOpen = false;
                            }
                        }
                    }

            }
        }
        notifyDataSetChanged();
    }

    /**
     * Linear scan over every group and device; returns null for a null argument or when no row has
     * the same MAC.
     */
    public MyDeviceFL findDevice(MyDeviceFL device) {

        if (device == null) {
            return null;
        }
        for (DmFLGroup group : groups) {
            for (MyDeviceFL d : group.myDevices) {
                // Matches by MAC and returns the adapter's own instance, which may differ from the
                // argument. If a MAC appears in several groups, the first match wins. Rows without
                // a MAC match nothing.
                if (d != null && d.MAC != null && d.MAC.equals(device.MAC)) {
                    return d;
                }
            }
        }
        return null;
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        // No bounds or null checks are made, so positions must lie within getGroupCount and
        // getChildrenCount.
        return groups.get(groupPosition).myDevices.get(childPosition);
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        // The child position is used as the id, so ids are unique only within one group.
        return childPosition;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                   View convertView, ViewGroup parent) {
        final MyDeviceFL device = groups.get(groupPosition).myDevices.get(childPosition);
        final ChildViewHolder holder;
        // A fresh row is inflated and its view lookups are cached in the tag; a recycled row
        // reuses that holder, so each attribute set below stays on the view until a later bind
        // sets it again.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mask_item_device_child, parent, false);
            holder = new ChildViewHolder();
            holder.nameView = convertView.findViewById(R.id.name);
            holder.switchIcon = convertView.findViewById(R.id.switch_icon);
            holder.moreIcon = convertView.findViewById(R.id.more_icon);
            holder.connectIcon = convertView.findViewById(R.id.connect_icon);
            holder.progressBar = convertView.findViewById(R.id.pb_loading);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // For a null device nothing is bound, so a recycled view keeps the previous row's text,
        // icons and listeners.
        if (device != null) {
            // set it if not null

            if (!TextUtils.isEmpty(device.NAME)) {
                // When the name is empty the MAC is shown instead.
                holder.nameView.setText(device.NAME);
            } else {
                holder.nameView.setText(device.MAC);
            }


            // Status icons are updated only for devices with a MAC, and the non-empty MAC also
            // keeps the Hashtable lookup below from getting a null key.
            if (!TextUtils.isEmpty(device.MAC)) {
                // While connecting, the spinner replaces the connect icon. Otherwise only the
                // spinner is hidden, and the icon's visibility is left to the branches below.
                if (device.isConnecting) {
                    holder.connectIcon.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.progressBar.setVisibility(View.GONE);
                }
//设置开关状态
                Hashtable<String, DeviceInfoFLBean> deviceInfoMap = BleDeviceManager.getInstance().devices;
                // Switch state comes from the manager's devices table, keyed by MAC, and is copied
                // into device.isOpen so SwitchClickListener toggles from the value on screen. An
                // open device gets lowpower_btn_switch_onff; a closed or unknown one gets
                // lowpower_btn_switch_on.
                DeviceInfoFLBean deviceInfo = null;
                if (deviceInfoMap != null && deviceInfoMap.size() > 0) {
                    deviceInfo = deviceInfoMap.get(device.MAC);
                }
                if (deviceInfo != null) {
                    device.isOpen = deviceInfo.open;
                    if (device.isOpen) {
                        holder.switchIcon.setImageResource(R.drawable.lowpower_btn_switch_onff);
                    } else {
                        holder.switchIcon.setImageResource(R.drawable.lowpower_btn_switch_on);
                    }
                } else {
                    holder.switchIcon.setImageResource(R.drawable.lowpower_btn_switch_on);
                }
                //        设置是否连接成功
                if (device.isSucceed) {
                    // A connected row shows the connected icon and the focus colour. Otherwise the
                    // switch image is forced to lowpower_btn_switch_on whatever the table says,
                    // and the connect icon is hidden.
                    holder.connectIcon.setVisibility(View.VISIBLE);
                    holder.connectIcon.setImageResource(R.drawable.lowpower_btn_connected);
                    holder.nameView.setTextColor(context.getResources().getColor(R.color.common_bottom_text_focus));
                } else {
                    holder.switchIcon.setImageResource(R.drawable.lowpower_btn_switch_on);
                    holder.connectIcon.setVisibility(View.GONE);
                    holder.connectIcon.setImageResource(R.drawable.lowpower_btn_connected);
                    holder.nameView.setTextColor(context.getResources().getColor(R.color.tab_bottom_text_normal));
                }

                //          连接失败或者连接中断后需要再次连接
                if (device.isFail || device.isDisConnect) {
                    // This runs after the succeeded branch, so a failed or dropped connection
                    // overrides it even when isSucceed is true: the reconnect icon shows, the
                    // device is unchecked, and the name turns dark_white.
                    holder.connectIcon.setVisibility(View.VISIBLE);
                    holder.connectIcon.setImageResource(R.drawable.lowpower_btn_reconnect);
                    device.isChecked = false;
                    holder.nameView.setTextColor(context.getResources().getColor(R.color.dark_white));
                }
            }
            // New listeners are built on every bind so that each one captures this row's device
            // rather than the device of a recycled view.
            holder.connectIcon.setOnClickListener(new ConnectClickListener(device));
            holder.switchIcon.setOnClickListener(new SwitchClickListener(device));
            holder.moreIcon.setOnClickListener(new EmptyClickListener());
        }
        return convertView;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        // Returns 0 for an empty list or a null group; a non-null group must still have a non-null
        // myDevices.
        if (groups != null && groups.size() > 0 && groups.get(groupPosition) != null) {
            return groups.get(groupPosition).myDevices.size();
        }
        return 0;
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public final int getGroupCount() {
        return groups.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public final View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                                   ViewGroup parent) {
        final DmFLGroup group = groups.get(groupPosition);
        final GroupViewHolder holder;
        if (convertView == null) {
            // Same holder pattern as child rows; note that checkIcon is looked up from more_icon
            // and openIcon from switch_icon.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mask_item_device_group, parent, false);
            holder = new GroupViewHolder();
            holder.nameView = convertView.findViewById(R.id.name);
            holder.openIcon = convertView.findViewById(R.id.switch_icon);
            holder.checkIcon = convertView.findViewById(R.id.more_icon);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        // A click anywhere on the group row toggles select-all through GroupCheckListener.
        convertView.setOnClickListener(new GroupCheckListener(group));
        //        设置全选图标状态
        for (MyDeviceFL device : group.myDevices) {
            // Select-all holds only if every non-null device is both connected and checked, and
            // the first device that fails either test clears it. Example: [connected and checked,
            // connected and unchecked] gives false at the second device. If there are no non-null
            // devices, the loop never assigns, so isCheck keeps whatever a listener last set.
            if (device == null) {
                continue;
            }

            if (!device.isSucceed) {
                group.isCheck = false;
                break;
            }
            if (!device.isChecked) {
                group.isCheck = false;
                break;
            }
            group.isCheck = true;
        }

        if (group.isCheck) {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.common_bottom_text_focus));
        } else {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.tab_bottom_text_normal));
        }
//        设置全部开关状态
        for (MyDeviceFL device : group.myDevices) {
            // isoOpen becomes true if any device's table entry is open, and false if entries exist
            // but all are closed. Devices without an entry are skipped, and with no entries at all
            // the flag keeps its old value. Example: [closed, no entry, open] gives true.
            if (device == null) {
                continue;
            }
            Hashtable<String, DeviceInfoFLBean> deviceInfoMap = BleDeviceManager.getInstance().devices;
            DeviceInfoFLBean deviceInfo = null;
            // The MAC check is needed because Hashtable.get throws on a null key.
            if (deviceInfoMap != null && deviceInfoMap.size() > 0 && device.MAC != null) {
                deviceInfo = deviceInfoMap.get(device.MAC);
            }
            if(deviceInfo!=null){
                if (deviceInfo.open) {
                    group.isoOpen = true;
                    break;
                } else {
                    group.isoOpen = false;
                }
            }


        }
        if (group.isoOpen) {
            holder.openIcon.setImageResource(R.drawable.lowpower_btn_switch_onff);
        } else {
            holder.openIcon.setImageResource(R.drawable.lowpower_btn_switch_on);
        }


        // The more icon on a group row is wired to bulk select, and the switch icon to group open.
        holder.checkIcon.setOnClickListener(new GroupBulkCheckListener(group));
        holder.openIcon.setOnClickListener(new GroupOpenListener(group));

        // The first group always shows the default_group string in place of its own name.
        if (groupPosition == 0) {
            holder.nameView.setText(context.getString(R.string.default_group));
        } else {
            holder.nameView.setText(group.name);
        }
        return convertView;
    }

    @Override
    public final boolean hasStableIds() {
        // Ids are positions, so they are not stable across data changes.
        return false;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the child row's view lookups in the row's tag.
     */
    public static class ChildViewHolder {
        public TextView    nameView;
        public ImageView   connectIcon;
        public ProgressBar progressBar;
        public ImageView   switchIcon;
        public ImageView   moreIcon;
    }

    public static class GroupViewHolder {
        public TextView  nameView;
        public ImageView checkIcon;
        public ImageView openIcon;

    }

    /**
     * Toggles the connection. A device that is not connected is flagged for auto-connect and
     * handed to connectIfAllowed; a connected one is flagged not to auto-connect and disconnected.
     * Nothing is redrawn here.
     */
    public class ConnectClickListener implements View.OnClickListener {

        public final MyDeviceFL device;

        public ConnectClickListener(MyDeviceFL device) {
            this.device = device;
        }

        @Override
        public final void onClick(View v) {
            // device is never null here, because getChildView attaches this listener only inside
            // its null check.
            if (TextUtils.isEmpty(device.MAC))
                return;

            if (!device.isSucceed) {
                device.isAuto = true;
                BleDeviceManager.getInstance().connectIfAllowed(device.MAC);
            } else {
                device.isAuto = false;
                BleDeviceManager.disconnectDevices(device.MAC);
            }
        }
    }

    /**
     * Consumes clicks on the child row's more icon without doing anything.
     */
    public class EmptyClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // 无操作
        }
    }

    public class SwitchClickListener implements View.OnClickListener {
        public final MyDeviceFL device;

        public SwitchClickListener(MyDeviceFL device) {
            this.device = device;
        }

        @Override
        public final void onClick(View v) {
            // Only a connected device can be switched. The request asks for the inverse of isOpen,
            // which getChildView copied from the devices table.
            if (device == null || !device.isSucceed) {
                return;
            }
            BleDeviceManager.getInstance().setDeviceOpen(device.MAC, !device.isOpen);
        }
    }

    public class GroupOpenListener implements View.OnClickListener {
        public final DmFLGroup group;

        public GroupOpenListener(DmFLGroup group) {
            this.group = group;
        }

        @Override
        public final void onClick(View v) {
            if (group == null || group.myDevices == null) {

                return;
            }
            // Each device is flipped from its own isOpen, so a mixed group swaps rather than all
            // turning on or all turning off. Example: [open, closed] asks for [closed, open]. No
            // connection check is made here, unlike SwitchClickListener.
            for (MyDeviceFL deviceFL : group.myDevices) {
                BleDeviceManager.getInstance().setDeviceOpen(deviceFL.MAC, !deviceFL.isOpen);
            }

        }
    }

    /**
     * Fully toggles the group. Deselecting unchecks every device and puts its MAC into
     * blockedDevices, mapped to itself; selecting checks every device and removes its MAC. The
     * redraw recomputes isCheck from connection state, so a group that contains a disconnected
     * device draws as not selected even right after selecting.
     */
    public class GroupCheckListener implements View.OnClickListener {
        public final DmFLGroup group;

        public GroupCheckListener(DmFLGroup group) {
            this.group = group;
        }

        @Override
        public final void onClick(View v) {
            //已全选时取消全选
            if (group.isCheck) {
                group.isCheck = false;
                for (MyDeviceFL deviceFL : group.myDevices) {
                    deviceFL.isChecked = false;
                    //加入被过滤的设备，不再进行连接
                    BleDeviceManager.getInstance().blockedDevices.put(deviceFL.MAC, deviceFL.MAC);
                }
            }//未全选时全选
            else {
                group.isCheck = true;
                for (MyDeviceFL deviceFL : group.myDevices) {
                    deviceFL.isChecked = true;
                    //取消过滤，恢复连接
                    BleDeviceManager.getInstance().blockedDevices.remove(deviceFL.MAC);
                }

            }
            notifyDataSetChanged();
        }
    }

    /**
     * Unlike GroupCheckListener, this never writes group.isCheck itself and leaves that to the
     * redraw.
     */
    public class GroupBulkCheckListener implements View.OnClickListener {
        public final DmFLGroup group;

        public GroupBulkCheckListener(DmFLGroup group) {
            this.group = group;
        }

        @Override
        public final void onClick(View v) {
            //已全选时全部取消选择
            if (group.isCheck) {
                for (MyDeviceFL deviceFL : group.myDevices) {
                    //加入被过滤的设备，不再进行连接
                    BleDeviceManager.getInstance().blockedDevices.put(deviceFL.MAC, deviceFL.MAC);
                    deviceFL.isChecked = false;
                }
            }//未全选时重新选择被过滤的设备
            else {
                // Selecting restores only the devices currently in blockedDevices. Example: with A
                // blocked and B not, only A is unblocked and checked, and B's isChecked stays as
                // it was.
                for (MyDeviceFL deviceFL : group.myDevices) {
                    //去掉过滤列表连接灯光设备
                    if ( BleDeviceManager.getInstance().blockedDevices.containsKey(deviceFL.MAC)) {
                        BleDeviceManager.getInstance().blockedDevices.remove(deviceFL.MAC);
                        deviceFL.isChecked = true;
                    }
                }

            }
            // The redraw lets getGroupView recompute isCheck from the updated device flags.
            notifyDataSetChanged();
        }
    }
}
