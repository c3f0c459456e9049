/*
 * Supplies a fixed list of fragments to a view pager, one page per list entry, in list order.
 */
package com.qc.ailed.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public final class FragmentListAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public FragmentListAdapter(FragmentManager fm, List<? extends Fragment> list) {
        super(fm);

        // The list reference is kept as given, so later changes to that list change what getCount
        // and getItem return.
        this.fragments = (List<Fragment>) list;
    }

    @Override
    public int getCount() {
        // A null list yields zero pages.
        return fragments != null ? fragments.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
