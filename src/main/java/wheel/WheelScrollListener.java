package wheel;

import androidx.recyclerview.widget.RecyclerView;

import com.fl.light.ui.views.wh.WheelView;

/**
 * When the wheel comes to rest on another index, records it and tells the data source.
 */
public class WheelScrollListener extends RecyclerView.OnScrollListener {
    public final WheelView wheelView;

    public WheelScrollListener(WheelView wheelView) {
        this.wheelView = wheelView;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }
        // getCurrentItem also stores the index in currentIndex.
        int index = wheelView.getCurrentItem();
        if (index == wheelView.lastIndex) {
            return;
        }
        wheelView.lastIndex = index;
        wheelView.dataSource.onChanged();
    }
}
