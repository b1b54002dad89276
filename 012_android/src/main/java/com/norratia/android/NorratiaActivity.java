/*
 * Hosts a full-screen tabbed screen whose pages sit in a CustomViewPager fed by TabPagerAdapter.
 * onCreate reads the mode from the intent extras and builds NorratiaTabBar for that mode. It then
 * registers both this activity and a TabFragmentManager, sized to the tab count, as tab listeners.
 * Selecting a tab moves the pager, unselecting one pauses a VideoPlayerFragment shown on it, and
 * the back key goes to TabFragmentManager before the default handling.
 */
package com.norratia.android;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import app.util.NorratiaUtils;
import com.norratia.android.font.FontLoader;

public class NorratiaActivity extends FragmentActivity implements TabSelectionListener {

	public static final int DEFAULT_MODE = 0;
	public static final int WATCH_ONLY_MODE = 1;
	
	private int mode;
	/**
	 * Counts finished onCreate steps so the catch block can log where setup stopped; for example,
	 * 4 means reading the mode from the extras failed.
	 */
	private int setupStep;
	
	private CustomViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	NorratiaTabBar tabBar;
	private TabFragmentManager tabFragmentManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			setupStep = 0;
			super.onCreate(savedInstanceState);
			setupStep++;
			// Window features have to be requested before setContentView below, or the platform
			// throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setupStep++;
			setRequestedOrientation(Norratia.getActivityOrientation());
			setupStep++;
			Bundle extras = getIntent().getExtras();
			setupStep++;
			// Becomes -1 when the extra is absent, and getCount then reports no pages.
			mode = extras.getInt("mode", -1);
			setupStep++;
			int layoutId = NorratiaUtils.getResourceId("layout", "z_norratia_activity");
			setupStep++;
			setContentView(layoutId);
			setupStep++;
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);	
			setupStep++;
			View backButton = findViewById(NorratiaUtils.getResourceId("id", "tabbar_back"));
			backButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
				
			});
			setupStep++;
			tabBar = new NorratiaTabBar(this, mode);
			setupStep++;
			Norratia.Logger.info("Initializing mTabFragmentManager...");
			setupStep++;
			// Sized from tabBar, so tabBar must be built before this line.
			tabFragmentManager = new TabFragmentManager(getSupportFragmentManager(), tabBar.size());
			setupStep++;
			pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
			setupStep++;
			viewPager = (CustomViewPager)findViewById(NorratiaUtils.getResourceId("id", "pager"));
			setupStep++;
			// Keeps two pages on each side of the current one alive, so with at most three tabs
			// every page stays created while switching.
			viewPager.setOffscreenPageLimit(2);
			setupStep++;
			viewPager.setAdapter(pagerAdapter);
			setupStep++;
			tabBar.addTabListener(this);
			setupStep++;
			tabBar.addTabListener(tabFragmentManager);
			setupStep++;
			FontLoader.overrideTypeface("SANS_SERIF", "ProximaNova-Light.otf");
		} catch (Exception e) {
			Norratia.Logger.verbose("NorratiaActivity", "There was an error in onCreate, " +
					"progress = "+setupStep);
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Builds each page from the enclosing activity's tabBar by position, so page order follows tab
	 * order.
	 */
	public final class TabPagerAdapter extends FragmentPagerAdapter {

		private NorratiaActivity activity;
		
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
			activity = NorratiaActivity.this;
		}

		@Override
		public final Fragment getItem(int pos) {
			Fragment fragment = null;
			Bundle args = new Bundle();

			// WATCH and PROFILE both get ReplaceableFragment and differ only by the "type"
			// argument, 0 or 1. A type not listed here leaves fragment null.
			switch(activity.tabBar.get(pos).getType()) {
			case WATCH: fragment = new ReplaceableFragment();
			args.putInt("type", 0);
			fragment.setArguments(args);
			break;
			case PROFILE: fragment = new ReplaceableFragment();
			args.putInt("type", 1);
			fragment.setArguments(args);
			break;
			case SHARE: fragment = new ShareFragment();
			break;
			}

			return fragment;
		}

		@Override
		public final int getCount() {

			// Page count by mode: DEFAULT_MODE gives 3 and WATCH_ONLY_MODE gives 2. Any other
			// value, such as the -1 from a missing extra, gives 0.
			if (activity.mode == DEFAULT_MODE) {
				return 3;
			} else if (activity.mode == WATCH_ONLY_MODE) {
				return 2;
			} else {
				return 0;
			}
		}
		
		

	}	
	
	/**
	 * Returns the index of the first tab of the given type, or -1 when the tab bar has none.
	 */
	public int indexOfTabType(TabItem.TabType type) {
		for (TabItem t : tabBar) {
			if (t.getType() == type) {
				return t.getIndex();
			} 
		}
		return -1;
	}
	
	public NorratiaTabBar getTabBar() {
		return tabBar;
	}
	
	public TabFragmentManager getTabFragmentManager() {
		return tabFragmentManager;
	}

	@Override
	public void onBackPressed() {
		Norratia.Logger.info("onBackPressed");
		// TabFragmentManager sees the back key first, and the default handling runs only when
		// back() returns false.
		if (!tabFragmentManager.back()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Norratia.notifyViewDidDisappear();
	}

	@Override
	public void onTabSelected(TabItem tab) {
		
		Norratia.Logger.info("onTabSelected");
		
		// The page switches before the network check, so the tab still shows when offline. The
		// dialog only covers it for enabled tabs.
		viewPager.setCurrentItem(tab.getIndex());

		if (tab.isEnabled() && !NorratiaUtils.isNetworkAvailable()) {
			new NoInternetDialog().show(getFragmentManager(), null);
			return;
		}
	}

	@Override
	public void onTabReselected(TabItem tab) {
		
	}

	@Override
	public void onTabUnselected(TabItem tab) {
		// peekFragment can give null for a tab with nothing on it. Only a VideoPlayerFragment
		// whose player can pause is paused.
		Fragment f = tabFragmentManager.peekFragment(tab.getIndex());
		if (f != null) {
			if (f instanceof VideoPlayerFragment) {
				VideoPlayerFragment page = (VideoPlayerFragment) f;
				if (page.mediaPlayer.canPause()) {
					page.mediaPlayer.pause();
				}
			}
		}
		
	}
	
	
}
