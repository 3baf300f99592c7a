/*
 * Serves a fixed list of fragments to a ViewPager: getItem returns the fragment at the page index
 * and getCount returns the list size, so page order follows the order of the list handed in.
 */
package com.obnotix.gpscsy.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The tab pages. FragmentPagerAdapter(fm) keeps the behaviour that calls setUserVisibleHint, which
 * the pages rely on.
 */
public class MenuAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public MenuAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // position runs from 0 to getCount() - 1; an index outside that range makes List.get
        // throw.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
