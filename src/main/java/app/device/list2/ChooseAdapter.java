/*
 * Shows a list of choice items, each drawn either as a fixed pair of icons for a few special num
 * values or as a tinted circle with a label. Each bind attaches click and long-click listener
 * objects that call selectItem(), which rewrites isSelect across the shared item list, updates
 * hasSelection and redraws everything. Those listeners then call OnChooseSelectedListener, and
 * getSelectedNum() reads the selection back from the same items. Several RecyclerView callbacks
 * are routed through public helper methods that in turn call the base implementation.
 */
package app.device.list2;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fl.light.R;
import com.fl.light.bean.ChooseFLBean;

import java.util.ArrayList;
import java.util.List;

public class ChooseAdapter extends RecyclerView.Adapter<ChooseAdapter.ChooseViewHolder> {
    /**
     * Holds the caller's list itself rather than a copy, so isSelect changes made here are visible
     * to whoever passed it in; the click listener classes also read it directly.
     */
    public final List<ChooseFLBean> items;
    /**
     * Read by ChooseItemClickListener and ChooseItemLongClickListener after each selection; it may
     * be null, and both check for that.
     */
    public OnChooseSelectedListener listener;

    /**
     * Set true when selectItem() turns an item on, and reset when the selected item is toggled off
     * or clearSelection() runs. It is not derived from items, so it only stays accurate if
     * selection goes through these methods.
     */
    public boolean hasSelection = false;

    public static class ChooseViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;
        public final ImageView colorIcon;
        public final ImageView checkIcon;

        public ChooseViewHolder(View itemView) {
            super(itemView);
            checkIcon = itemView.findViewById(R.id.iv_selected);
            colorIcon = itemView.findViewById(R.id.iv_color1);
            nameText = itemView.findViewById(R.id.tv_right_text1);
        }
    }


    public ChooseAdapter(ArrayList<ChooseFLBean> arrayList) {
        items = arrayList;
    }

    public void onViewAttached(ChooseViewHolder holder) {
        // Calls the base onViewAttachedToWindow directly, because calling it here would loop back
        // through the override.
        super.onViewAttachedToWindow(holder);
    }

    public void onViewDetached(ChooseViewHolder holder) {
        // Calls the base onViewDetachedFromWindow directly, because calling it here would loop back
        // through the override.
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Deselects every item and resets hasSelection. On an empty list, only the flag reset and
     * notifyDataSetChanged() run.
     */
    public final void clearSelection() {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            items.get(i).isSelect = false;
        }
        hasSelection = false;
        notifyDataSetChanged();
    }

    public void setOnChooseSelectedListener(OnChooseSelectedListener callback) {
        listener = callback;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int index) {
        return super.getItemId(index);
    }

    @Override
    public int getItemViewType(int index) {
        return super.getItemViewType(index);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(ChooseViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public void onBindViewHolder(ChooseViewHolder holder, int position, List<Object> payloads) {
        // RecyclerView binds through this payload overload. bindItemPayloads() passes it to the
        // base version, which calls the two-argument onBindViewHolder() and so reaches bindItem();
        // payloads are never used for partial updates.
        bindItemPayloads(holder, position, payloads);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public boolean onFailedToRecycleView(ChooseViewHolder holder) {
        return canRecycleItem(holder);
    }

    @Override
    public void onViewRecycled(ChooseViewHolder holder) {
        recycleItem(holder);
    }

    @Override
    public void onViewAttachedToWindow(ChooseViewHolder holder) {
        onViewAttached(holder);
    }

    @Override
    public void onViewDetachedFromWindow(ChooseViewHolder holder) {
        onViewDetached(holder);
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver adapterDataObserver) {
        super.registerAdapterDataObserver(adapterDataObserver);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver adapterDataObserver) {
        super.unregisterAdapterDataObserver(adapterDataObserver);
    }

    // Toggles the item at position and deselects all others
    public final void selectItem(int position) {
        // Example with items A (selected), B and C: selectItem(1) clears A and sets B, and
        // hasSelection becomes true; a second selectItem(1) clears B and sets hasSelection false.
        // A position outside the list clears every item but leaves hasSelection as it was.
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (position != i) {
                items.get(i).isSelect = false;
            } else if (items.get(i).isSelect) {
                items.get(i).isSelect = false;
                hasSelection = false;
            } else {
                hasSelection = true;
                items.get(i).isSelect = true;
            }
        }
        // A full redraw is needed because the previous selection may sit at any position; it also
        // rebinds every row, replacing the listeners that captured old positions.
        notifyDataSetChanged();
    }

    // Returns -3 when nothing is selected
    public final int getSelectedNum() {
        // Returns num of the first selected item in list order, so a selected item whose num is -3
        // yields the same value as no selection.
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (items.get(i).isSelect) {
                return items.get(i).num;
            }
        }
        return -3;
    }

    public void bindItem(ChooseViewHolder holder, int position) {
        int num = items.get(position).num;
        TextView nameText = holder.nameText;
        ImageView checkIcon = holder.checkIcon;
        ImageView colorIcon = holder.colorIcon;
        // num values -1, -2, -3 and -6 each show a fixed pair of drawables chosen by isSelect,
        // with the check mark hidden; only -6 may show a label. Every other num draws the round
        // shape tinted with the item's color.
        if (num == -1) {
            if (items.get(position).isSelect) {
                colorIcon.setImageResource(R.drawable.xg1);
            } else {
                colorIcon.setImageResource(R.drawable.xg2);
            }
            checkIcon.setVisibility(View.GONE);
            nameText.setText("");
        } else if (num == -2) {
            if (items.get(position).isSelect) {
                colorIcon.setImageResource(R.drawable.tp1);
            } else {
                colorIcon.setImageResource(R.drawable.tp2);
            }
            checkIcon.setVisibility(View.GONE);
            nameText.setText("");
        } else if (num == -3) {
            if (items.get(position).isSelect) {
                colorIcon.setImageResource(R.drawable.ys1);
            } else {
                colorIcon.setImageResource(R.drawable.ys2);
            }
            checkIcon.setVisibility(View.GONE);
            nameText.setText("");
        } else if (num == -6) {
            if (items.get(position).isSelect) {
                colorIcon.setImageResource(R.drawable.ys1);
            } else {
                colorIcon.setImageResource(R.drawable.ys2);
            }
            checkIcon.setVisibility(View.GONE);
            nameText.setText("");
            // For -6 the label is cleared first and then filled with name at every position except
            // 3, which stays blank.
            if (position != 3) {
                nameText.setText(items.get(position).name);
            }
        } else {
            if (items.get(position).isSelect) {
                checkIcon.setVisibility(View.VISIBLE);
            } else {
                checkIcon.setVisibility(View.GONE);
            }
            colorIcon.setImageResource(R.drawable.yuan_shape);
            // Here color is used as a color value for the tint filter, on both the circle and the
            // check mark.
            colorIcon.setColorFilter(items.get(position).color);
            checkIcon.setColorFilter(items.get(position).color);
            // Any name containing 25% is displayed as red SOS instead of the name; a null name
            // skips this test.
            if (items.get(position).name != null && items.get(position).name.contains("25%")) {
                nameText.setTextColor(Color.RED);
                nameText.setText("SOS");
            } else {
                nameText.setTextColor(Color.argb(255, 25, 25, 25));
                // Concatenating with an empty string turns a null name into the text null rather
                // than throwing.
                nameText.setText(items.get(position).name + "");
            }
        }
        View itemView = holder.itemView;
        // New listener objects are made on every bind and capture this position. Because
        // selectItem() redraws all rows, they are replaced with current positions after each
        // change.
        itemView.setOnClickListener(new ChooseItemClickListener(this, position, holder));
        itemView.setOnLongClickListener(new ChooseItemLongClickListener(this, position, holder));
    }

    public void bindItemPayloads(ChooseViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public ChooseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Every row uses the same layout; getItemViewType() defers to the base, so viewType is not
        // consulted.
        return new ChooseViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_choose_or_right_text_item, viewGroup, false));
    }

    public boolean canRecycleItem(ChooseViewHolder holder) {
        return super.onFailedToRecycleView(holder);
    }

    public void recycleItem(ChooseViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public interface OnChooseSelectedListener {
        void onSelected();
    }
}
