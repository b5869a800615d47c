/*
 * Backs a ViewPager with a fragment list supplied by the caller: getItem returns the list entry at
 * that position and getCount returns the list's size.
 */
package pager;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The control screen's pages, one per fragment in the list.
 */
public class ControlPagerAdapter extends FragmentPagerAdapter {
    public final Context context;
    public final List<Fragment> fragments;

    public ControlPagerAdapter(Context context, FragmentManager fragmentManager, List<Fragment> fragments) {
        // With this behaviour only the page on screen is resumed, and the other pages stay in the
        // started state.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
