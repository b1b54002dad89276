package com.norratia.android;

import a.a.a.a.e;
import a.a.a.a.f;
import a.a.a.a.h;
import a.a.a.a.k;
import a.a.a.c.a_2;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Activity hosting the Share and Watch tabs.
 */
public class NorratiaActivity extends f implements ActionBar.TabListener {
    /** Class that handles the two sections of the video viewer. **/
    public static class AppSectionsPagerAdapter extends k{
        // Which sections of the AVM the user is allow to access.
        public String activityType;

        /**
         * type chooses the tabs: "full" gives Share and Watch, "watchOnly" gives Watch only, any
         * other value gives none.
         */
        public AppSectionsPagerAdapter(h fm, String type) {
            super(fm);
            activityType = type;
        }

        // Return the correct fragment baed on the current position of the ViewPager.
        @Override
        public e getItem(int i){
            // In "watchOnly" only position 0 yields a fragment; any other position returns null.
            e frag = null;
            if(activityType.equals("full"))
            {
                switch (i) {
                    case 1:
                        frag = new WatchFragment();
                        break;

                    default:
                        frag = new ShareFragment();
                        break;
                }
            }
            else if(activityType.equals("watchOnly"))
            {
                switch (i) {
                    case 0:
                        frag = new WatchFragment();
                        break;
                }
            }
            return frag;
        }

        @Override
        public int getCount(){
            if(activityType.equals("full"))
            {
                return 2;
            }
            else if(activityType.equals("watchOnly"))
            {
                return 1;
            }
            return 0;
        }

        @Override
        public CharSequence getPageTitle(int position){
            // In "full" every position other than 1 gets the Share title, matching getItem.
            if(activityType.equals("full"))
            {
                switch (position) {
                    case 1:
                        return watchTitle;
                    default:
                        return shareTitle;
                }
            }
            else if(activityType.equals("watchOnly"))
            {
                return watchTitle;
            }
            return "";
        }
    }

    private String currentTabText;
    private CustomViewPager pager;
    /**
     * Static and replaced from string resources in onCreate, so titles are shared by every
     * instance of this activity.
     */
    private static String shareTitle = "Share";
    private static String watchTitle = "Watch";

    /** Provides the fragment for each tab. */
    private AppSectionsPagerAdapter pagerAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setRequestedOrientation(Norratia.getActivityOrientation());
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(Norratia.getResourceId("layout", "z_norratia_activity"));
        final ActionBar actionBar = getActionBar();

        // Depending on what type of AVM activity the presenter wanted to show,
        // configure the pagerAdapter to allow access to the correct fragments.
        String activityType = getIntent().getExtras().getString("activityType", "");
        pagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager(),activityType);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        pager = (CustomViewPager) findViewById(Norratia.getResourceId("id", "pager"));
        pager.setAdapter(pagerAdapter);
        // When swiping between different sections, select the corresponding
        // tab and make sure the view is highlighted on the correct fragment.
        pager.setOnPageChangeListener$7c5ced3(new a_2(){
            @Override
            public final void a(int position){
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // The titles are loaded before the tabs are added, so the tabs show the resource strings.
        shareTitle = Norratia.getStringResource("norratiaShare");
        watchTitle = Norratia.getStringResource("norratiaWatch");

        // Underlying ActionBar infrastructure, manage tabs.
        int numTabs = pagerAdapter.getCount();
        // Adding tabs triggers onTabSelected for the first one, which sets currentTabText before
        // any back press.
        for (int i = 0; i < numTabs; i++) {
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(pagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }
        Norratia.notifyViewDidAppear();
    }

    /** Getters for other fragments within this activity to use. **/
    public String getCurrentTabText(){
        return currentTabText;
    }

    public String getWatchText(){
        return watchTitle;
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction){ }

    // Method that is called during tab transitions.
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransition){
        Norratia.debugLog("onTabSelected");
        // Set the ViewPager to the corresponding tab.
        pager.setCurrentItem(tab.getPosition());
        currentTabText = (String)tab.getText();
        // Tabs are told apart by title text, so titles must be distinct.
        if (tab.getText().equals(watchTitle))
            // Disable paging while the user is viewing the WatchFragment.
            pager.setPagingEnabled(false);
        else
            // Enable paging.
            pager.setPagingEnabled(true);
        // Pause the media player whenever the user clicks away from the WatchFragment.
        PlayerFragment vf = (PlayerFragment) getSupportFragmentManager()
                .a("norratia_intermediate_view");
        // The player is paused only when leaving the Watch tab and only if it can pause.
        if (vf != null && !tab.getText().equals(watchTitle)) {
            if(vf.player.canPause())
                vf.player.pause();
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransition){
    }

    // Custom behavior to handle the back button.
    @Override
    public void onBackPressed(){
        Norratia.debugLog("onBackPressed");
        // If the user is in the corresponding tab for the ShareFragment,
        // hitting the back button dismisses the AVM activity.
        if (currentTabText == null || currentTabText.equals(shareTitle)) {
            finish();
            return;
        }
        // When viewing the WatchFragment, the user can press the back button
        // to go back to viewing the videoList if watching a particular video.
        else if (currentTabText.equals(watchTitle)){
            int tabRes = Norratia.getResourceId("id", "pager");
            // Finds the Watch fragment by the tag the pager adapter gives it, built from the pager
            // id and current item.
            WatchFragment watchFrag = (WatchFragment)getSupportFragmentManager()
                    .a(
                            "android:switcher:" + tabRes + ":" +
                                    pager.getCurrentItem());
            // If the user is in the videoList, the back button dismisses the
            // AVM activity.
            if (!watchFrag.watching) {
                finish();
                return;
            }
            else {
                PlayerFragment f = (PlayerFragment) getSupportFragmentManager()
                        .a("norratia_intermediate_view");
                // Removes the player fragment and returns to the list; if none is found, back does
                // nothing.
                if (f != null){
                    watchFrag.hidePlaylist();
                    getSupportFragmentManager()
                            .a()
                            .a(f)
                            .a();
                    watchFrag.watching = false;
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Norratia.notifyViewDidDisappear();
    }
}
