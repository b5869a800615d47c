/*
 * Page-change listener bound to the control activity whose scroll, selection and scroll-state
 * callbacks all do nothing, so paging triggers no action here.
 */
package ui.listener;

import androidx.viewpager.widget.ViewPager;

import com.fl.light.ui.activity.ControleFLActivity;

public final class ControlPageListener implements ViewPager.OnPageChangeListener {
    public final ControleFLActivity activity;

    public ControlPageListener(ControleFLActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int i) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }
}
