/*
 * Feeds a pager from a list of fragments, one page per entry in list order. destroyItem is
 * overridden with an empty body, so FragmentPagerAdapter never detaches a page when it moves off
 * screen.
 */
package com.zenvoza.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:pager adapter over a fixed list of fragments <br>
 */
public class FragmentPageAdapter extends FragmentPagerAdapter {

    /**
     * Replaced in the constructor by the caller's list, which is kept by reference rather than
     * copied.
     */
    List<Fragment> fragments = new ArrayList<Fragment>();

    public FragmentPageAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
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

    // Intentionally does nothing.
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }
}
