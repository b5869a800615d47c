/*
 * Builds a picker wheel as a FrameLayout holding one RecyclerView whose items snap into place,
 * with its size, colours and orientation read from XML attributes. init creates the list together
 * with its LinearLayoutManager, a LinearSnapHelper, a WheelAdapter and a WheelScrollListener. The
 * adapter and the listener are given this view, so its public fields, such as dataSource,
 * itemSelectedListener and the text settings, are shared with them. The selected position is read
 * from the layout manager's first visible item, and setCurrentItem scrolls the chosen index to
 * that same leading edge.
 */
package com.fl.light.ui.views.wh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.fl.light.R;
import com.fl.light.ui.activity.PwdFLActivity;

import ui.listener.PwdWheelListener;

import wheel.WheelAdapter;
import wheel.WheelScrollListener;

public class WheelView extends FrameLayout {

    /**
     * The order of this array matters, because init reads the TypedArray by position in it: index
     * 5 is visibleItems, 6 is itemSize, 10 is textSize and so on.
     */
    public static final int[] ATTRS = {R.attr.wheelUnused, R.attr.cyclic, R.attr.dividerColor, R.attr.itemWidth, R.attr.style,
            R.attr.visibleItems, R.attr.itemSize, R.attr.orientation, R.attr.textColor, R.attr.selectedTextColor,
            R.attr.textSize};

    public LinearLayoutManager layoutManager;
    public int textColor = 0xff000000;
    public int selectedTextColor = 0xffff0000;
    public int dividerColor = 0xff000000;
    public float textSize = 36;
    /**
     * The number of visible items
     */
    public int visibleItems = 3;
    /**
     * The height of each data view item
     */
    public int itemSize = 90;
    public int itemWidth = 90;
    public int orientation = LinearLayoutManager.VERTICAL;
    public int style = 2;
    public boolean cyclic;
    /**
     * The adapter of data view
     */
    public PwdFLActivity.WheelObserver dataSource;
    /**
     * The listener for selected item
     */
    public PwdWheelListener itemSelectedListener;

    public RecyclerView recyclerView;
    public WheelAdapter adapter;

    /**
     * Both indices hold -1 until a position is read, and setAdapter puts them back to -1.
     */
    public int currentIndex = -1;
    public int lastIndex = -1;

    public WheelView(Context context) {
        super(context);
        init(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public final void init(Context context, AttributeSet attrs){

        if (null != attrs) {
            TypedArray ta = context.obtainStyledAttributes(attrs, ATTRS);
            visibleItems = ta.getInt(5, visibleItems);
            textColor = ta.getColor(8, textColor);
            selectedTextColor = ta.getColor(9, selectedTextColor);
            dividerColor = ta.getColor(2, dividerColor);
            textSize = ta.getDimension(10, textSize);
            cyclic = ta.getBoolean(1, false);
            itemSize = ta.getDimensionPixelOffset(6, itemSize);
            itemWidth = ta.getDimensionPixelOffset(3, itemWidth);
            orientation = ta.getInt(7, orientation);
            style = ta.getInt(4, style);
            ta.recycle();
        }

        recyclerView = new RecyclerView(context);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The height covers visibleItems on each side of a center item. For example, 3 visible
        // items at 90 px give 7 × 90 = 630 px.
        int height = (visibleItems * 2 + 1) * itemSize;
        layoutManager = new LinearLayoutManager(context);
        // An attribute value of 1 gives a vertical list and any other value gives a horizontal
        // one. The default is LinearLayoutManager.VERTICAL, which is 1, so it stays vertical.
        layoutManager.setOrientation(orientation == 1 ? LinearLayoutManager.VERTICAL :
                LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        // Snaps a fling or drag to the item nearest the center, so a stop never rests between two
        // entries.
        LinearSnapHelper s = new LinearSnapHelper();
        s.attachToRecyclerView(recyclerView);

        adapter = new WheelAdapter(this);

        addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        recyclerView.addOnScrollListener(new WheelScrollListener(this));

        recyclerView.setAdapter(adapter);

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
    }

    /**
     * Gets the currently selected item index
     */
    public int getCurrentItem() {
        // Returns -1 (RecyclerView.NO_POSITION) when nothing is laid out yet. The result is also
        // cached in currentIndex.
        currentIndex = layoutManager.findFirstVisibleItemPosition();
        return currentIndex;
    }

    /**
     * Sets the adapter
     */
    public void setAdapter(PwdFLActivity.WheelObserver adapter) {
        // A null adapter is ignored entirely, which leaves the previous data source and indices as
        // they were.
        if (adapter != null) {
            synchronized (adapter) {
                this.dataSource = adapter;
            }
        }
        if (adapter != null) {
            lastIndex = -1;
            currentIndex = -1;
        }
    }

    /**
     * Set the selected item index in the wheel.
     */
    public void setCurrentItem(int index) {
        layoutManager.scrollToPositionWithOffset(index, 0);
    }

    public void setOnItemSelectedListener(PwdWheelListener onItemSelectedListener) {
        this.itemSelectedListener = onItemSelectedListener;
    }

    public interface OnItemClickListener {

    }
}
