/*
 * Supplies the rows of a RecyclerView wheel and reads the data, row height, text colour and text
 * size from the WheelView it holds. Each row is a centred TextView. onBindViewHolder shifts the
 * row position back by visibleItems to find the item and leaves the padding rows above and below
 * the data blank.
 */
package wheel;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fl.light.ui.views.wh.WheelView;

/**
 * Rows of the wheel: visibleItems blank rows, the data source's items, then visibleItems blank
 * rows, so the first visible row's position is the index of the item in the middle.
 */
public class WheelAdapter extends RecyclerView.Adapter<WheelAdapter.ItemHolder> {
    public final WheelView wheelView;

    public WheelAdapter(WheelView wheelView) {
        this.wheelView = wheelView;
    }

    @Override
    public int getItemCount() {
        // With no data source the wheel has no rows, not even padding, so onBindViewHolder, which
        // reads dataSource without a check, is never reached.
        if (wheelView.dataSource == null) {
            return 0;
        }
        return wheelView.dataSource.items.size() + wheelView.visibleItems * 2;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = new TextView(parent.getContext());
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, wheelView.itemSize));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(wheelView.textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, wheelView.textSize);
        return new ItemHolder(textView);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // For example, with visibleItems 3 and 5 items there are 11 rows: row 3 shows item 0, row
        // 7 shows item 4, and rows 0 to 2 and 8 to 10 are empty.
        int index = position - wheelView.visibleItems;
        if (index < 0 || index >= wheelView.dataSource.items.size()) {
            holder.textView.setText("");
        } else {
            holder.textView.setText(String.valueOf(wheelView.dataSource.items.get(index)));
        }
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public final TextView textView;

        public ItemHolder(TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }
}
