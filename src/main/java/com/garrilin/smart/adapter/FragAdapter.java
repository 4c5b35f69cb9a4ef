/*
 * Pages fragments from a list: the count is the list size and each position returns that element.
 */
package com.garrilin.smart.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Fragment 分页适配器
 */
public class FragAdapter extends FragmentPagerAdapter {


    /**
     * A raw list; every element must be a Fragment or getItem fails with a cast error.
     */
    List fragments;

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) fragments.get(position);
    }

    protected FragAdapter() {
        super(null);
    }
}
