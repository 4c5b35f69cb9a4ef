/*
 * Pages through a fixed list of fragments with optional tab titles, using the standard
 * FragmentPagerAdapter behaviour. clear removes every fragment the pager has attached to a given
 * container. It rebuilds the tag FragmentPagerAdapter assigns to each page and removes each match
 * in one immediate transaction.
 */
package com.garrilin.step.view.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

public class VipFragmentAdapter<T extends Fragment> extends FragmentPagerAdapter {

    private List<T> fragments;
    private FragmentTransaction mCurTransaction;
    private FragmentManager mFragmentManager;
    private String[] titles;


    public VipFragmentAdapter(FragmentManager fm, List<T> fragments, String[] titles) {
        super(fm);
        mFragmentManager = fm;
        this.fragments = fragments;
        this.titles = titles;
    }

    /**
     * Matches the tag format FragmentPagerAdapter uses for its pages; if the two differ,
     * findFragmentByTag finds nothing and clear removes nothing.
     */
    private static String makeFragmentName(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    public void clear(ViewGroup container) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        for (int i=0;i<fragments.size();i++) {
            // getItemId is not overridden, so the id is the position and the tags cover positions
            // 0 to size-1.
            long itemId = getItemId(i);
            String name = makeFragmentName(container.getId(), itemId);
            Fragment fragment = mFragmentManager.findFragmentByTag(name);
            if (fragment != null) {
                fragment.onDestroyView();
                mCurTransaction.remove(fragment);
            }
        }
        // Runs synchronously, and allowing state loss lets the removal go through after the host's
        // state has been saved.
        mCurTransaction.commitNowAllowingStateLoss();
        // a committed transaction cannot be committed or reused again
        mCurTransaction = null;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A null array gives every page an empty title; a non-null array needs an entry for each
        // position.
        if (titles == null) return "";
        return titles[position];
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }
}
