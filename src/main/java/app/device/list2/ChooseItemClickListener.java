/*
 * Click handler for one ChooseAdapter row that toggles the row's selection and tells the adapter's
 * listener only when the row becomes selected.
 */
package app.device.list2;

import android.view.View;

public final class ChooseItemClickListener implements View.OnClickListener {
    public final ChooseAdapter adapter;
    public final int position;
    public final ChooseAdapter.ChooseViewHolder holder;

    public ChooseItemClickListener(ChooseAdapter chooseAdapter, int index, ChooseAdapter.ChooseViewHolder viewHolder) {
        adapter = chooseAdapter;
        position = index;
        holder = viewHolder;
    }

    @Override
    public final void onClick(View v) {
        // Only notify when the click turns the item on, not when it deselects it
        boolean newSelected = !adapter.items.get(position).isSelect;
        // selectItem() flips isSelect, so the new state has to be computed before this call.
        adapter.selectItem(position);
        if (adapter.listener != null && newSelected) adapter.listener.onSelected();
    }
}
