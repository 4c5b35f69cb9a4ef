/*
 * Pages through a fixed list of prebuilt views, one list entry per page; the page object handed to
 * the ViewPager is the view itself, added to the container when shown and removed when dropped.
 */
package com.garrilin.step.view.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class BannerImageAdapter extends PagerAdapter {
    private List<View> imgRes;

    public BannerImageAdapter(List<View> imgRes) {
        this.imgRes = imgRes;
    }

    @Override
    public int getCount() {
        return imgRes.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // A page matches its view only by identity, since instantiateItem returns the very view it
        // adds.
        return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        container.addView(imgRes.get(position));
        return imgRes.get(position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView(imgRes.get(position));
    }
}
