package com.calnoza.android.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * PagerAdapter whose pages are plain views: a subclass builds each page in getView, and the page
 * view is its own key.
 */
public abstract class ViewPagerAdapter extends PagerAdapter {

	public abstract View getView(int position, ViewPager container);

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = getView(position, (ViewPager) container);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
