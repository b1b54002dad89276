package com.norratia.android;

/**
 * Listener for tab selection in the NorratiaTabBar.
 * @see NorratiaTabBar
 */
public interface TabSelectionListener {
        /**
         * Callback fired whenever a tab is selected (e.g. you move from the "share" tab
         * to the "watch" tab).
         * @see NorratiaTabBar
         * @param item The newly selected tab
         */
        public void onTabSelected(TabItem item);

        /**
         * Callback fired whenever the user selects the currently selected tab itself (i.e.
         * tapping the share tab while the share tab is currently selected)
         * @param item The newly reselected tab
         */
        public void onTabReselected(TabItem item);

        /**
         * Callback when a tab is deselected, after onTabSelected() is called for the newly
         * selected tab.
         * @param item The newly unselected tab
         */
        public void onTabUnselected(TabItem item);
}
