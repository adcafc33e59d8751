package com.midevik.likechecker.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pager adapter over a fixed array of tabs. FragmentPagerAdapter tags each page
 * "android:switcher:<pager id>:<position>", which ScanActivity looks them up by.
 */
public class ScanPagerAdapter extends FragmentPagerAdapter {
	private Fragment[] fragments;

	public ScanPagerAdapter(FragmentManager fm, Fragment[] fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}
}
