/*
 * Hosts a tabbed screen. It reads an int "mode" from the launching intent, builds a TabBar whose
 * tabs depend on that mode, and feeds a view pager through TabPagerAdapter, which makes one
 * fragment per tab. The activity and a TabFragmentManager are both registered as tab listeners.
 * Selecting a tab moves the pager and may show a login prompt, and leaving a tab pauses a playing
 * video fragment. Back presses go to the fragment manager first.
 */
package com.norratia.android;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class NorratiaActivity extends a.a.a.a.f implements TabListener {
    private TabFragmentManager tabFragmentManager;
    private CustomViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    TabBar tabBar;
    private int mode;
    private int progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // progress is bumped after each step so the error log shows how far setup got. For
            // example, a launch without extras fails at extras.getInt with progress = 4.
            progress = 0;
            super.onCreate(savedInstanceState);
            progress++;
            // Window features must be requested before setContentView, so this call has to stay
            // ahead of it.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            progress++;
            setRequestedOrientation(Norratia.getScreenOrientation());
            progress++;
            Bundle extras = getIntent().getExtras();
            progress++;
            // A missing "mode" gives -1, and the pager then reports zero pages.
            mode = extras.getInt("mode", -1);
            progress++;
            int bodyResId = Norratia.getResourceIdByName("layout", "z_norratia_activity");
            progress++;
            setContentView(bodyResId);
            progress++;
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            progress++;
            View backButton = findViewById(Norratia.getResourceIdByName("id", "tabbar_back"));
            backButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View paramAnonymousView) {
                    NorratiaActivity.this.finish();
                }
            });
            progress++;
            // Built after setContentView because the TabBar constructor looks up the tabbar view
            // in this layout. With a mode other than 0 or 1 it has no tabs, so its get(0) throws
            // and the catch below ends the activity.
            tabBar = new TabBar(this, mode);
            progress++;
            Norratia.Logger.verbose("Initializing mTabFragmentManager...");
            progress++;
            tabFragmentManager = new TabFragmentManager(getSupportFragmentManager(),
                    tabBar.size());
            progress++;
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
            progress++;
            viewPager = ((CustomViewPager)findViewById(Norratia.getResourceIdByName("id", "pager")));
            progress++;
            this.viewPager.setOffscreenPageLimit(2);
            progress++;
            this.viewPager.setAdapter(this.pagerAdapter);
            progress++;
            // Listeners sit in a HashSet, so the activity and the fragment manager are not
            // guaranteed to be notified in this order.
            tabBar.addListener(this);
            progress++;
            tabBar.addListener(tabFragmentManager);
            progress++;
            CustomAudioSource.loadFont("SANS_SERIF", "ProximaNova-Light.otf");
        }
        catch (Exception ex) {
            Norratia.Logger.errorWithTag("NorratiaActivity", "There was an error in onCreate, progress = " + progress);
            ex.printStackTrace();
            finish();
        }
    }

    /**
     * Returns the index stored in the first tab of that type, or -1 when no tab has that type.
     */
    public int indexOfTabType(TabItem.TabType type) {
        for (TabItem tab : tabBar) {
            if (tab.getType() == type) {
                return tab.getIndex();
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
        Norratia.Logger.verbose("onBackPressed");
        // The fragment manager handles the press first; the superclass behaviour runs only when it
        // returns false.
        if (!this.tabFragmentManager.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Norratia.notifyViewDidDisappear();
    }

    public final class TabPagerAdapter extends a.a.a.a.k {
        private NorratiaActivity activity;

        public TabPagerAdapter(a.a.a.a.h fm) {
            super(fm);
            activity = NorratiaActivity.this;
        }

        /**
         * Builds the fragment for the tab at this position. SHARE gets a ShareFragment, while
         * WATCH and PROFILE get a ReplaceableFragment whose bundle carries "type" 0 or 1. Any
         * other type yields null.
         */
        @Override
        public final a.a.a.a.e a(int position) {
            Bundle bundle = new Bundle();
            switch (activity.tabBar.get(position).getType())
            {
                case SHARE:
                    return new ShareFragment();
                case WATCH:
                    ReplaceableFragment f = new ReplaceableFragment();
                    bundle.putInt("type", 0);
                    f.f(bundle);
                    return f;
                case PROFILE:
                    ReplaceableFragment u = new ReplaceableFragment();
                    bundle.putInt("type", 1);
                    u.f(bundle);
                    return u;
            }
            return null;
        }

        /**
         * Page count per mode is 3 for mode 0 and 2 for mode 1, matching the tabs TabBar builds.
         * Any other mode gives 0.
         */
        @Override
        public final int a() {
            if (activity.mode == 0) {
                return 3;
            }
            if (activity.mode == 1) {
                return 2;
            }
            return 0;
        }
    }

    @Override
    public void onTabSelected(TabItem tab) {
        Norratia.Logger.verbose("onTabSelected");
        this.viewPager.setCurrentItem(tab.getIndex());
        // isSelected is the flag fixed when the tab was built, not its highlight. In mode 0 the
        // SHARE tab was built unselected, so only WATCH and PROFILE can lead to the prompt, and
        // only when a_2.a(this) returns false.
        if ((tab.isSelected()) && (!a.a.a.c.a_2.a(this))) {
            new LoginPromptDialog().show(getFragmentManager(), null);
        }
    }

    @Override
    public void onTabReselected(TabItem tab) {}

    @Override
    public void onTabUnselected(TabItem tab) {
        // Fragments are looked up by the tab's stored index. Only a VideoBaseFragment whose player
        // is playing gets paused; other fragments are left alone.
        a.a.a.a.e f = tabFragmentManager.getFragment(tab.getIndex());
        if ((f != null) && ((f instanceof VideoBaseFragment))) {
            VideoBaseFragment vbf = (VideoBaseFragment) f;
            if (vbf.videoPlayer.isPlaying()) vbf.videoPlayer.pause();
        }
    }
}
