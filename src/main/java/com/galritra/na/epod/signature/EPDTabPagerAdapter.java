/*
 * Supplies the two pages of a BOL detail pager: position 1 is EPDBolMoreDetailFragment and any
 * other position is EPDBolDetailFragment, each created with the BOL id string in its arguments
 * under the BOL-id extra key.
 */
package com.galritra.na.epod.signature;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galritra.na.epod.EPDBolDetailFragment;
import com.galritra.na.epod.EPDBolMoreDetailFragment;
import com.galritra.na.epod.EPDUtil;

public class EPDTabPagerAdapter extends FragmentPagerAdapter {

	private String mBolId;
	
	/**
	 * This constructor leaves mBolId null, so the fragments receive a null id.
	 */
	public EPDTabPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public EPDTabPagerAdapter(FragmentManager fm, String bolId) {
		this(fm);
		mBolId = bolId;
	}
	
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		// second tab shows more info
		if( position == 1 ) {
			fragment = new EPDBolMoreDetailFragment();			
		} else {
			fragment = new EPDBolDetailFragment();
		}
		
		if( fragment != null ) {
			Bundle bundle = new Bundle();
			bundle.putString(EPDUtil.INTENT_EXTRA_BOL_ID, mBolId);
			fragment.setArguments(bundle);
		}
		
		return fragment;
	}

	@Override
	public int getCount() {
		// Two pages, so getItem is called only with positions 0 and 1.
		return 2; // two tabs
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// The base PagerAdapter returns null here, so the pages have no titles.
		return super.getPageTitle(position);
	}

}
