/*
 * Shows a list of options in one of two modes. With exactly two items, each row shows a name and a
 * selection circle, and clicks go to DeviceOptionClickListener; otherwise rows show a drawable
 * taken from the item's color field plus a check mark, and clicks and long clicks go to separate
 * listener classes. Selection lives in each item's isSelect flag, rewritten by toggleItem() or
 * selectItem() followed by a full redraw, and read back by getSelectedNum(). refreshSelectState()
 * and setShowName() set showName, which only changes the second label in two-item mode.
 */
package app.device.list2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fl.light.R;
import com.fl.light.bean.ChooseFLBean;
import com.fl.light.bean.DeviceInfoFLBean;
import com.fl.light.utils.BleDeviceManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DeviceOptionAdapter extends RecyclerView.Adapter<DeviceOptionAdapter.DeviceOptionHolder> {
    /**
     * The caller's list itself; the selection methods change it in place and the listener classes
     * read it.
     */
    public final List<ChooseFLBean> items;
    public OnDeviceOptionListener optionListener;
    public OnDeviceSelectListener selectListener;

    /**
     * Starts true; when false, the second row in two-item mode shows the dynamic_flash_scenes
     * string instead of its name.
     */
    public boolean showName = true;

    /**
     * Set true when toggleItem() or selectItem() selects an item; only clearSelection() sets it
     * back to false.
     */
    public boolean hasSelection = false;

    public static class DeviceOptionHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView nameText;
        public final ImageView checkIcon;

        public DeviceOptionHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_color1);
            nameText = itemView.findViewById(R.id.tv_right_text1);
            checkIcon = itemView.findViewById(R.id.iv_selected);
        }
    }


    public DeviceOptionAdapter(ArrayList<ChooseFLBean> arrayList) {
        items = arrayList;
    }

    @Override
    public DeviceOptionHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        int layout = R.layout.view_choose_option_item_1;
        // View type 2 comes from getItemViewType() only when the list holds exactly two items.
        if (viewType == 2) layout = R.layout.view_choose_option_item_2;
        return new DeviceOptionHolder(LayoutInflater.from(viewGroup.getContext()).inflate(layout, viewGroup, false));
    }

    public boolean canRecycleItem(DeviceOptionHolder holder) {
        return super.onFailedToRecycleView(holder);
    }

    public void recycleItem(DeviceOptionHolder holder) {
        super.onViewRecycled(holder);
    }

    public void viewAttached(DeviceOptionHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    public void viewDetached(DeviceOptionHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    public void clearSelection() {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            items.get(i).isSelect = false;
        }
        hasSelection = false;
        notifyDataSetChanged();
    }

    public void setOptionListener(OnDeviceOptionListener listener) {
        optionListener = listener;
    }

    public void setSelectListener(OnDeviceSelectListener listener) {
        selectListener = listener;
    }

    @Override
    public int getItemCount() {
        return items == null || items.size() == 0 ? 0 : items.size();
    }

    @Override
    public long getItemId(int index) {
        return super.getItemId(index);
    }

    // A two-entry list uses the option layout (view type 2)
    @Override
    public int getItemViewType(int index) {
        return items.size() == 2 ? 2 : super.getItemViewType(index);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
    }

    @Override
    public void onBindViewHolder(DeviceOptionHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public void onBindViewHolder(DeviceOptionHolder holder, int position, List<Object> payloads) {
        bindItemPayloads(holder, position, payloads);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView rv) {
        super.onDetachedFromRecyclerView(rv);
    }

    @Override
    public boolean onFailedToRecycleView(DeviceOptionHolder holder) {
        return canRecycleItem(holder);
    }

    @Override
    public void onViewRecycled(DeviceOptionHolder holder) {
        recycleItem(holder);
    }

    @Override
    public void onViewAttachedToWindow(DeviceOptionHolder holder) {
        viewAttached(holder);
    }

    @Override
    public void onViewDetachedFromWindow(DeviceOptionHolder holder) {
        viewDetached(holder);
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
    }

    /**
     * Works like ChooseAdapter.selectItem(), except that toggling an item off leaves hasSelection
     * true. Example with A selected: toggleItem(0) clears A while hasSelection stays true, and
     * toggleItem(1) then selects B.
     */
    public final void toggleItem(int position) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (position != i) {
                items.get(i).isSelect = false;
            } else if (items.get(i).isSelect) {
                items.get(i).isSelect = false;
            } else {
                hasSelection = true;
                items.get(i).isSelect = true;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Always leaves exactly the item at position selected, even if it already was. An out-of-range
     * position clears every item and leaves hasSelection unchanged.
     */
    public void selectItem(int position) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            items.get(i).isSelect = false;
            if (position == i) {
                hasSelection = true;
                items.get(i).isSelect = true;
            }
        }
        notifyDataSetChanged();
    }

    // Returns -3 when nothing is selected
    public final int getSelectedNum() {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (items.get(i).isSelect) {
                return items.get(i).num;
            }
        }
        return -3;
    }


    public void bindItem(DeviceOptionHolder holder, int position) {
        View itemView = holder.itemView;
        // The mode is decided by list size at bind time, the same test getItemViewType() uses, so
        // the inflated layout and the binding agree.
        if (items.size() == 2) {
            holder.nameText.setVisibility(View.VISIBLE);
            if (!showName && position == 1) {
                holder.nameText.setText(R.string.dynamic_flash_scenes);
            } else {
                holder.nameText.setText(items.get(position).name + "");
            }
            // The check drawable depends only on position: choose2 for the first option and choose
            // for the second.
            if (position == 0) {
                holder.checkIcon.setImageResource(R.drawable.choose2);
            } else {
                holder.checkIcon.setImageResource(R.drawable.choose);
            }
            if (items.get(position).isSelect) {
                holder.icon.setImageResource(R.drawable.yuan_sel);
            } else {
                holder.icon.setImageResource(R.drawable.yuan_sel_no);
            }
            itemView.setOnClickListener(new DeviceOptionClickListener(this, position, holder));
        } else {
            holder.nameText.setVisibility(View.GONE);
            // Here color is passed to setImageResource, so it must hold a drawable resource id,
            // unlike the tint value ChooseAdapter uses it for.
            holder.icon.setImageResource(items.get(position).color);
            if (items.get(position).isSelect) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.checkIcon.setVisibility(View.GONE);
            }
            // In this mode clicks and long clicks go to separate listener classes bound to this
            // adapter and this position.
            itemView.setOnClickListener(new DeviceItemClickListener(this, position, holder));
            itemView.setOnLongClickListener(new DeviceItemLongClickListener(this, position, holder));
        }
    }

    public void bindItemPayloads(DeviceOptionHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    // showName is true when at least one open device has a BLE connection
    public void refreshSelectState() {
        Hashtable<String, DeviceInfoFLBean> devices = BleDeviceManager.instance.devices;
        // With no devices known, showName keeps its previous value and only notifyDataSetChanged()
        // runs.
        if (devices == null || devices.size() == 0) {
            notifyDataSetChanged();
            return;
        }
        boolean flag = false;
        // Scans every device without stopping early. One open device with a non-null bleDevice is
        // enough to make showName true; otherwise it becomes false.
        for (DeviceInfoFLBean device : devices.values()) {
            if (device.open && device.bleDevice != null) {
                flag = true;
            }
        }
        showName = flag;
        notifyDataSetChanged();
    }

    public void setShowName(boolean enabled) {
        // notifyDataSetChanged() is skipped when the value does not change.
        if (enabled != showName) {
            showName = enabled;
            notifyDataSetChanged();
        }
    }

    public interface OnDeviceOptionListener {
        void onPrimaryOption(int index);

        void onSecondaryOption(int index);
    }

    public interface OnDeviceSelectListener {
        void onItemSelected(int index);

        void onSelectionCleared();
    }
}
