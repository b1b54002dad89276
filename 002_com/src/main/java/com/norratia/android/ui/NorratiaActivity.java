/*
 * Shows a full-screen, title-less activity whose view pager holds one fragment per tab, with a
 * TabFragmentManager consuming back presses before the activity does. onCreate takes mode and
 * orientation either from the launching intent or from the bundle that onSaveInstanceState wrote.
 * On recreation it also re-initialises Norratia from the developer key, developer secret and app
 * name in that bundle. A static weak reference exposes the live activity to other code. onDestroy
 * releases the tab manager and tab bar, clears Picasso's cache and nulls the UI fields.
 */
package com.norratia.android.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

import app.util.NorratiaUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.norratia.android.AnalyticsManager;
import com.norratia.android.Norratia;
import com.norratia.android.TabItem;
import com.norratia.android.NorratiaSettings;
import com.norratia.android.server.api.TabFragmentManager;
import com.norratia.android.ui.fragments.FeedFragment;
import com.norratia.android.ui.fragments.ShareFragment;
import com.norratia.android.ui.views.CustomViewPager;

import com.norratia.android.ui.views.NorratiaTabBar;
import com.norratia.android.font.FontLoader;

/**
 * Hosts the tabbed pager UI. Mode, orientation and tab index come from the saved state when it
 * exists, otherwise from the launching intent and Norratia.
 */
public class NorratiaActivity extends FragmentActivity {
	/**
	 * Each mode fixes the page count in TabPagerAdapter.getCount: three pages for DEFAULT_MODE and
	 * two for WATCH_ONLY_MODE.
	 */
	public static final int DEFAULT_MODE = 0;
	public static final int WATCH_ONLY_MODE = 1;

	/** The overlay on screen, set in onCreate and cleared in onDestroy; Norratia.hideOverlay() finishes it. */
	private static WeakReference<NorratiaActivity> instance = null;

	/**
	 * Returns null before the first onCreate, after onDestroy, or once the activity has been
	 * garbage-collected.
	 */
	public static NorratiaActivity getInstance() {
		return instance == null ? null : instance.get();
	}

	public static final class TabPagerAdapter extends FragmentPagerAdapter {
		private NorratiaTabBar tabBar;
		private int mode = DEFAULT_MODE;

		public TabPagerAdapter(FragmentManager fm, NorratiaTabBar tabBar, int mode) {
			super(fm);
			this.tabBar = tabBar;
			this.mode = mode;
		}

		// Creates the fragment shown for the tab at the given index
		@Override
		public final Fragment getItem(final int index) {
			// The tab bar, not the position, picks the fragment type, so the page order follows
			// the tab bar's order.
			Fragment f = null;
			Bundle bundle = new Bundle();

			switch (tabBar.get(index).getType()) {
			case SHARE:
				f = new ShareFragment();
				break;
			case WATCH:
				f = new FeedFragment();
				// WATCH and PROFILE share FeedFragment and differ only in the "type" argument: 0
				// for WATCH, 1 for PROFILE.
				bundle.putInt("type", 0);
				f.setArguments(bundle);
				break;
			case PROFILE:
				f = new FeedFragment();
				bundle.putInt("type", 1);
				f.setArguments(bundle);
				break;
			}

			return f;
		}

		// Number of tabs for the current mode
		@Override
		public final int getCount() {
			// Any mode value other than the two constants yields an empty pager.
			if (mode == DEFAULT_MODE) { return 3; }
			else if(mode == WATCH_ONLY_MODE) { return 2; }
			else {	return 0; }
		}

	}
	private CustomViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	private NorratiaTabBar tabBar;
	private int tabIndex = 0;
	private int mode;
	private int orientation;

	private int progress;
	private TabFragmentManager tabFragmentManager;
	
	/**
	 * Returns the tab's own stored index rather than its position in the iteration. Returns -1
	 * when no tab matches, and also when iteration throws, for example while tabBar is still null
	 * before onCreate.
	 */
	public int indexOfTabType(TabItem.TabType type) {
		try {
			for (TabItem tab : tabBar) {
				if (tab.getType() == type) {
					return tab.getIndex();
				}
			}
		} catch (Exception e) {
		}
		return -1;
	}

	public CustomViewPager getViewPager() {
		return viewPager;
	}

	public NorratiaTabBar getTabBar() {
		return tabBar;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// progress counts the completed steps, so the error log shows where onCreate stopped.
			// For example, progress = 6 means every step through the back-button listener
			// succeeded and the NorratiaTabBar constructor failed.
			progress = 0;
			super.onCreate(savedInstanceState);
			// Set before any step that can fail, so even an activity whose onCreate fails is
			// reachable until onDestroy.
			instance = new WeakReference<NorratiaActivity>(this);
			Bundle savedState = savedInstanceState;
			NorratiaActivity activity = this;

			// These values come from onSaveInstanceState. Settings and keys are restored before
			// any UI code calls into Norratia.
			if (savedState != null) {
				NorratiaSettings.setAppContext(activity);
				Norratia.initKeyAndSecret(savedState.getString("dev_key"),
						savedState.getString("dev_secret"),
						savedState.getString("app_name"));

				activity.mode = savedState.getInt("mode", DEFAULT_MODE);
				activity.orientation = savedState.getInt("orientation", 0);
				activity.tabIndex = savedState.getInt("tab_index", 0);
			} else {
				// A fresh launch needs intent extras; without them getExtras() is null and the
				// catch below finishes the activity. tabIndex keeps its default of 0 here.
				activity.mode = activity.getIntent().getExtras().getInt("mode", DEFAULT_MODE);
				activity.orientation = Norratia.getActivityOrientation();

			}
			progress++;
			// Android requires requestWindowFeature before setContentView; calling it later
			// throws.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progress++;
			this.setRequestedOrientation(orientation);
			progress++;
			int layoutId = NorratiaUtils.getResourceId("layout", "z_norratia_activity");
			progress++;
			setContentView(layoutId);
			progress++;
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			progress++;
			View tabbarBack = findViewById(NorratiaUtils.getResourceId("id", "tabbar_back"));
			tabbarBack.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Norratia.hideOverlay();
				}
			});
			progress++;
			tabBar = new NorratiaTabBar(this, mode, tabIndex);
			progress++;
			pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabBar, mode);
			progress++;
			viewPager = (CustomViewPager) findViewById(NorratiaUtils.getResourceId("id", "pager"));
			progress++;
			// A limit of 2 keeps up to two pages on each side alive, so in either mode every page
			// stays in memory.
			viewPager.setOffscreenPageLimit(2);
			progress++;
			viewPager.setAdapter(pagerAdapter);
			progress++;
			Norratia.Logger.verbose("Initializing mTabFragmentManager...");
			progress++;
			// Built after the adapter is attached, because it is given the configured pager and
			// tab bar.
			tabFragmentManager = new TabFragmentManager(getSupportFragmentManager(), viewPager, tabBar);
			progress++;

			FontLoader.overrideTypeface("SANS_SERIF", "proximanova_light.otf");

			// Only a recreated activity reports the view as appeared here.
			if (savedInstanceState != null) {
				Norratia.notifyViewDidAppear();
			}
			progress++;
			AnalyticsManager.trackEvent(1);
		}
		catch (Exception e) {
			// Any failure is logged with the step count and the activity finishes instead of
			// showing a half-built UI.
			Norratia.Logger.error("NorratiaActivity", "There was an error in onCreate, progress = " + progress);
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState (Bundle outState) {
		outState.putInt("mode", mode);
		outState.putInt("orientation", orientation);
		// The pager's current item is saved as tab_index, which NorratiaTabBar receives on
		// restore.
		outState.putInt("tab_index", viewPager.getCurrentItem());

		outState.putString("dev_key", NorratiaSettings.getDeveloperKey());
		outState.putString("dev_secret", NorratiaSettings.getDeveloperSecret());
		outState.putString("app_name", NorratiaSettings.getApplicationName());
		super.onSaveInstanceState(outState);
	}

	public TabFragmentManager getTabFragmentManager() {
		return tabFragmentManager;
	}
	
	@Override
	public void onBackPressed() {
		Norratia.Logger.verbose("onBackPressed");
		// Default back handling, which finishes the activity, runs only when the tab manager
		// returns false.
		if (!tabFragmentManager.back()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the reference makes getInstance return null from here on.
		instance = null;
		// If onCreate failed early, these fields may be null, so they are checked first.
		if (tabFragmentManager != null) {
			tabFragmentManager.release();
		}
		if (tabBar != null) {
			tabBar.cleanUp();
		}
		// Drops every image Picasso has cached for the application context, not only those loaded
		// by this screen.
		PicassoTools.clearCache(Picasso.with(getApplicationContext()));

		Norratia.notifyViewDidDisappear();

		pagerAdapter = null;
		viewPager = null;
		tabFragmentManager = null;
		tabBar = null;
	}
}
