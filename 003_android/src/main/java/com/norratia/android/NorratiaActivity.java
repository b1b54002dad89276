/*
 * Runs a tabbed screen whose pages are fragments chosen per tab. onCreate reads the "mode" extra,
 * builds a TabBar from it, sizes a TabFragmentManager to the tab count, and attaches a
 * TabPagerAdapter to the pager. The activity is the TabBar's listener, so a tab change moves the
 * pager and may show a network error dialog. The adapter reads the activity's tabBar and mode
 * directly, so both must be set before the adapter is attached. If any step of onCreate throws,
 * the activity logs how far setup got and finishes.
 */
package com.norratia.android;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import lib.support.compat.app.BaseActivity;
import lib.support.compat.app.BaseFragment;
import lib.support.compat.app.FragmentManager;
import lib.support.compat.app.FragmentPagerAdapter;
import lib.support.compat.util.NetworkUtils;

public class NorratiaActivity extends BaseActivity implements TabListener {

    public static final int DEFAULT_MODE = 0; // Show all three tabs
    public static final int WATCH_ONLY_MODE = 1;

    /**
     * Counts finished setup steps so the error log can show where onCreate failed; for example, a
     * failure while reading the mode extra logs progress 4.
     */
    private int setupStep;

    /**
     * Holds the "mode" extra, or -1 when it is absent; getCount turns any value other than
     * DEFAULT_MODE or WATCH_ONLY_MODE into zero pages.
     */
    private int mode;

    TabBar tabBar;
    private TabFragmentManager tabFragmentManager;
    private CustomViewPager pager;
    private TabPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            setupStep = 0;
            super.onCreate(savedInstanceState);
            setupStep++;

            // Android requires window features to be requested before setContentView, so this call
            // has to come first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setupStep++;
            this.setRequestedOrientation(Norratia.computeDisplayOrientation());
            setupStep++;
            Bundle extras = getIntent().getExtras();
            setupStep++;
            // getExtras returns null when the intent carries no extras, so this line throws in
            // that case and the catch block finishes the activity.
            mode = extras.getInt("mode", -1);
            setupStep++;

            int norratiaActivityResourceId = Norratia.getResourceIdByName("layout", "z_norratia_activity");
            setupStep++;
            setContentView(norratiaActivityResourceId);
            setupStep++;

            // set this Activity to fullscreen
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setupStep++;
            View back = findViewById(Norratia.getResourceIdByName("id", "tabbar_back"));
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            setupStep++;
            // The TabBar is built from mode before the fragment manager and the adapter, because
            // the tab count passed below and the adapter's getItem both read it.
            tabBar = new TabBar(this, mode);
            setupStep++;

            Norratia.Log.verbose("Initializing mTabFragmentManager...");
            setupStep++;
            tabFragmentManager = new TabFragmentManager(
                    getSupportFragmentManager(), tabBar.size());
            setupStep++;

            // Set up ViewPager.
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
            setupStep++;
            pager = (CustomViewPager) findViewById(Norratia.getResourceIdByName(
                    "id", "pager"));
            setupStep++;
            // At most three pages exist, so with a limit of 2 no page is ever more than two away
            // from the current one.
            pager.setOffscreenPageLimit(2);
            setupStep++;
            pager.setAdapter(pagerAdapter);
            setupStep++;

            // The listener is registered only after the pager is ready, because onTabSelected
            // calls pager.setCurrentItem.
            tabBar.setTabListener(this);
            setupStep++;
            tabBar.setFragmentManager(tabFragmentManager);
            setupStep++;

            // Set the font for the Norratia UI.
            AuthCenter.setTypeface("SANS_SERIF", "proximanova_light.otf");
            setupStep++;

            // Remember that we’re here.
            DeviceState.setState(1);
        } catch (Exception e) {
            Norratia.Log.errorTagged("NorratiaActivity", "There was an error in onCreate, progress = " + setupStep);
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Returns the position of the first tab of the given type in TabBar iteration order, or -1 if
     * no tab has that type.
     */
    public int indexOfTabType(Tab.TabType type) {
        for (Tab tab : tabBar) {
            if (tab.getType() == type) {
                return tab.getPosition();
            }
        }
        return -1;
    }

    public TabBar getTabBar() {
        return tabBar;
    }

    public TabFragmentManager getTabFragmentManager() {
        return tabFragmentManager;
    }

    @Override
    public void onBackPressed() {
        Norratia.Log.verbose("onBackPressed");
        // The tab fragment manager gets the first chance to handle back; the default behaviour
        // runs only when back() returns false.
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
    public void onTabSelected(Tab tab) {
        Norratia.Log.verbose("onTabSelected");
        // The pager moves to the tab before the network check, so the page changes even when the
        // error dialog is shown.
        pager.setCurrentItem(tab.getPosition());
        if (tab.requiresLogin()
                && !NetworkUtils.isNetworkAvailable(NorratiaActivity.this)) {
            final DialogFragment newFragment = new NetworkErrorDialog();
            // NetworkErrorDialog is an android.app.DialogFragment, so it goes through the platform
            // fragment manager and not the support one.
            newFragment.show(getFragmentManager(), null);
            return;
        }
    }

    @Override
    public void onTabUnselected(Tab tab) {
        // Looks up the fragment held for the tab that is leaving and hides its media controller if
        // it is a PlayerFragment that is showing one.
        BaseFragment tabToHide = tabFragmentManager
                .peekTab(tab.getPosition());
        if (tabToHide != null && tabToHide instanceof PlayerFragment) {
            PlayerFragment ls = (PlayerFragment) tabToHide;
            if (ls.mediaController.isShowing()) {
                ls.mediaController.hide();
            }
        }
    }

    @Override
    public void onTabReselected(Tab tab) {
    }

    /**
     * Creates each pager page from the tab type at that position and reads its page count from the
     * enclosing activity's mode.
     */
    public final class TabPagerAdapter extends FragmentPagerAdapter {

        private NorratiaActivity activity;

        public TabPagerAdapter(FragmentManager host) {
            super(host);
            this.activity = NorratiaActivity.this;
        }

        // Returns the fragment to display for that page
        @Override
        public final BaseFragment getItem(int position) {
            // WATCH and PROFILE share FeedFragment and differ only in the "type" argument, 0 or 1;
            // any tab type not listed in the switch leaves the result null.
            BaseFragment fragment = null;
            Bundle args = new Bundle();

            Tab tab = this.activity.tabBar.get(position);
            switch (tab.getType()) {
                case WATCH:
                    fragment = new FeedFragment();
                    args.putInt("type", 0);
                    fragment.setArguments(args);
                    break;
                case PROFILE:
                    fragment = new FeedFragment();
                    args.putInt("type", 1);
                    fragment.setArguments(args);
                    break;
                case SHARE:
                    fragment = new ShareFragment();
                    break;
            }
            return fragment;
        }

        // Returns the number of pages
        @Override
        public final int getCount() {
            // Mode 0 gives three pages and mode 1 gives two; the TabBar is expected to hold at
            // least that many tabs, because getItem calls tabBar.get(position).
            if (this.activity.mode == NorratiaActivity.DEFAULT_MODE) {
                return 3;
            } else if (this.activity.mode == NorratiaActivity.WATCH_ONLY_MODE) {
                return 2;
            } else {
                return 0;
            }
        }
    }

}
