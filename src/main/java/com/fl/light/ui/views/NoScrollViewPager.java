/*
 * A ViewPager whose swipe paging can be switched off. While noScroll is set, touch events are
 * neither intercepted nor handled, so pages change only from code.
 */
package com.fl.light.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NoScrollViewPager extends ViewPager {
    public boolean noScroll = true;

    public NoScrollViewPager(Context context){
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public final void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public void setCurrentItem(int item) {
        // Every call through this overload animates to the page.
        super.setCurrentItem(item, true);
    }

    public void setNoScroll(boolean noScroll){
        this.noScroll = noScroll;
    }


    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (noScroll)
            return false;
        else
            return super.onTouchEvent(event);
    }


    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves events to child views, so widgets inside the pages still get
        // touches.
        if (noScroll)
            return false;
        else
            return super.onInterceptTouchEvent(event);
    }
}
