/*
 * Long-press handler for a ChooseAdapter row that toggles it through selectItem() and notifies the
 * listener whether the row turned on or off.
 */
package app.device.list2;

import android.view.View;

public final class ChooseItemLongClickListener implements View.OnLongClickListener {
    public final ChooseAdapter adapter;
    public final int position;
    public final ChooseAdapter.ChooseViewHolder holder;

    public ChooseItemLongClickListener(ChooseAdapter chooseAdapter, int index, ChooseAdapter.ChooseViewHolder viewHolder) {
        adapter = chooseAdapter;
        position = index;
        holder = viewHolder;
    }

    @Override
    public boolean onLongClick(View v) {
        adapter.selectItem(position);
        if (adapter.listener == null) return true;
        adapter.listener.onSelected();
        // Returning true consumes the long press, so no click is delivered for it.
        return true;
    }
}
