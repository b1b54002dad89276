/*
 * Shows the app's sections as action bar tabs backed by a paging view, plus an extra tab that
 * closes the activity. The "mode" extra picks the layout: 0 gives share, watch and profile tabs, 1
 * gives watch and profile, any other value gives none. onCreate stores that mode and the localized
 * labels in static fields that the pager adapter and tab listeners read, so they must be filled
 * before either is used. Back presses go to TabFragmentManager first.
 */
package com.norratia.android;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.HashSet;

public class NorratiaActivity extends a.a.a.a.f {
	private AppSectionsPagerAdapter pagerAdapter;
	CustomViewPager viewPager;
	TabFragmentManager tabFragmentManager;
	/**
	 * Mode from the "mode" extra, -1 when absent; static so the static adapter class can read it.
	 */
	static int launchMode;
	private static String shareLabel;
	static String watchLabel;
	static String profileLabel;
	/**
	 * Localized tab label to tab index, filled in onCreate for the current mode.
	 */
	static HashMap<String, Integer> tabIndexByLabel = new HashMap<String, Integer>();
	/**
	 * Indexes of tabs that show the no-internet dialog when selected offline.
	 */
	static HashSet<Integer> connectionRequiredTabs = new HashSet<Integer>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final int orientation = Norratia.computeOrientation();
		setRequestedOrientation(orientation);
		Window window = this.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The action bar feature is requested before setContentView, which Android requires for
		// window features.
		window.requestFeature(Window.FEATURE_ACTION_BAR);

		setContentView(Norratia.getResourceIdByName("layout",
				"z_norratia_activity"));

		Bundle extras = getIntent().getExtras();
		launchMode = extras.getInt("mode", -1);

		shareLabel = Norratia.getString("norratiaShare");
		watchLabel = Norratia.getString("norratiaWatch");
		profileLabel = Norratia.getString("norratiaProfile");

		// Mode 0 gives share 0, watch 1, profile 2, with tabs 1 and 2 needing a connection; mode 1
		// shifts watch and profile down to 0 and 1, both needing one.
		if (launchMode == 0) {
			// index of tabs
			tabIndexByLabel.put(shareLabel, 0);
			tabIndexByLabel.put(watchLabel, 1);
			tabIndexByLabel.put(profileLabel, 2);

			// these tabs require a network connection
			connectionRequiredTabs.add(1);
			connectionRequiredTabs.add(2);
		} else if (launchMode == 1) {
			// Stores map from tab name (localized) to tab index
			tabIndexByLabel.put(watchLabel, 0);
			tabIndexByLabel.put(profileLabel, 1);

			connectionRequiredTabs.add(0);
			connectionRequiredTabs.add(1);
		}
		
		final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        pagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());

		viewPager = (CustomViewPager) findViewById(Norratia.getResourceIdByName(
				"id", "pager"));

        viewPager.setOffscreenPageLimit(2);

        viewPager.setAdapter(pagerAdapter);

        // keep the selected action bar tab in sync with the pager
        viewPager.setOnPageChangeListener$7c5ced3(new a.a.a.c.a_2() {
            @Override
            public final void a(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        Norratia.Log.v("Initializing mTabFragmentManager...");
        this.tabFragmentManager = new TabFragmentManager(getSupportFragmentManager(), viewPager);

        // one tab per page, titled by the adapter
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            actionBar.addTab(
                    actionBar
                            .newTab()
                            .setText(pagerAdapter.getPageTitle(i))
                            .setTabListener(new PagerTabListener()));
        }

		// extra tab that closes the activity
		actionBar.addTab(actionBar.newTab()
				.setText(Norratia.getString("norratiaClose")).setTabListener(new ActionBar.TabListener(){
					public void onTabUnselected(ActionBar.Tab paramTab, FragmentTransaction paramFragmentTransaction) {
            		}
            		
            		// The close tab sits at position getCount(), 3 in mode 0 or 2 in mode 1, with
            		// no pager page behind it.
            		public void onTabSelected(ActionBar.Tab paramTab, FragmentTransaction paramFragmentTransaction) {
            			finish();
            		}
            		
            		public void onTabReselected(ActionBar.Tab paramTab,
            				FragmentTransaction paramFragmentTransaction)
            		{
            		}
				}));

	}
	
    /**
     * Keeps the pager, TabFragmentManager and swipe setting in step with the selected tab, and
     * pauses a player when its tab loses selection.
     */
    final class PagerTabListener implements ActionBar.TabListener {
        private HashSet<Integer> lockedTabs;
        private NorratiaActivity activity;

        /**
         * The watch tab index is 1 in mode 0 and 0 in mode 1; the lookup needs onCreate to have
         * filled tabIndexByLabel.
         */
        public PagerTabListener() {
        	this.activity = NorratiaActivity.this;
        	this.lockedTabs = new HashSet<Integer>();

        	// paging is disabled while the watch tab is selected
        	lockedTabs.add(tabIndexByLabel.get(watchLabel).intValue());
        }

        public final void onTabUnselected(ActionBar.Tab tab,
                FragmentTransaction fragmentTransaction) {
            // A null result from peek is skipped, and only a PlayerFragment whose player can pause
            // is paused.
            final a.a.a.a.e baseFragment = this.activity.tabFragmentManager
                    .peek(tab.getPosition());

            if (baseFragment != null) {
            	if (baseFragment instanceof PlayerFragment) {
                    final PlayerFragment playerFragment = (PlayerFragment) baseFragment;

                    if (playerFragment.player.canPause()) {
                        // Watch Feed tab, stop video
                        playerFragment.player.pause();
                    }
                }
            }
        }

        public final void onTabReselected(ActionBar.Tab tab,
                FragmentTransaction fragmentTransaction) {

        }

        public final void onTabSelected(ActionBar.Tab tab,
                FragmentTransaction fragmentTransaction) {
        	Norratia.Log.v("onTabSelected");
            activity.viewPager.setCurrentItem(tab.getPosition());

            activity.tabFragmentManager.setCurrentTab(tab);
            
            // Offline selection of a tab needing a connection only shows the dialog, leaving the
            // swipe setting as before. Online in mode 0, tab 1 disables swiping while tab 0 or 2
            // enables it.
            if (NorratiaActivity.connectionRequiredTabs.contains(
                    tab.getPosition()) && !Connectivity.isConnected(activity)) {

                new NoInternetDialogFragment().show(activity.getFragmentManager(), null);
            }
            else if (lockedTabs.contains(tab.getPosition())) {
                // disable swipe
            	activity.viewPager.setPagingEnabled(false);
            } else {
                // enable swipe
            	activity.viewPager.setPagingEnabled(true);
            }
        }
    }

	/**
	 * Builds page fragments and titles from launchMode; getItem, getCount and getPageTitle must
	 * agree on the same order for each mode.
	 */
	public static class AppSectionsPagerAdapter extends a.a.a.a.k {
		public AppSectionsPagerAdapter(a.a.a.a.h fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public a.a.a.a.e getItem(int position) {
			// Out-of-range positions fall to the default case and get the first page's fragment;
			// any other mode returns null.
			a.a.a.a.e newFragment = null;
			Bundle bundle = new Bundle();

			if (launchMode == 0) {
				switch (position) {
				case 0:
				default:
					Norratia.Log.v("Creating new share fragment.");
					newFragment = new ShareFragment();
					break;

				case 1:
					Norratia.Log.v("Creating new watch fragment.");
					// ReplaceableFragment learns its section from "type": 0 for watch, 1 for
					// profile, in both modes.
					newFragment = new ReplaceableFragment();
					bundle.putInt("type", 0);
					newFragment.setArguments(bundle);
					break;

				case 2:
					Norratia.Log.v("Creating new profile fragment.");
					newFragment = new ReplaceableFragment();
					bundle.putInt("type", 1);
					newFragment.setArguments(bundle);
					break;
				}
			} else if (launchMode == 1) {
				switch (position) {
				case 0:
				default:
					newFragment = new ReplaceableFragment();
					bundle.putInt("type", 0);
					newFragment.setArguments(bundle);
					break;

				case 1:
					newFragment = new ReplaceableFragment();
					bundle.putInt("type", 1);
					newFragment.setArguments(bundle);
					break;
				}
			}

			return newFragment;
		}

		@Override
		public int getCount() {
			if (launchMode == 0) {
				return 3;
			} else if (launchMode == 1) {
				return 2;
			} else {
				return 0;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles follow getItem's order with the same default to the first page; any other
			// mode gives an empty title.
			if (launchMode == 0) {
				switch (position) {
				case 0:
				default:
					return shareLabel;
				case 1:
					return watchLabel;
				case 2:
					return profileLabel;
				}
			} else if (launchMode == 1) {
				switch (position) {
				case 0:
				default:
					return watchLabel;
				case 1:
					return profileLabel;
				}
			} else {
				return "";
			}
		}
	}

	public TabFragmentManager getTabFragmentManager() {
		return this.tabFragmentManager;
	}

	/*
	 * The tab fragment manager handles the back button first; only when it
	 * does not consume it is onBackPressed passed to super.
	 */
	@Override
	public void onBackPressed() {
		Norratia.Log.v("onBackPressed");
		if (!this.tabFragmentManager.back()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Norratia is notified only after the activity's own teardown in super.onDestroy.
		Norratia.notifyViewDidDisappear();
	}
}
