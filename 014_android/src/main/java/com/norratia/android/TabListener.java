/*
 * Callbacks that TabBar sends to each registered listener when a tab is clicked.
 */
package com.norratia.android;

public interface TabListener {
    void onTabSelected(TabItem tab);

    void onTabReselected(TabItem tab);

    void onTabUnselected(TabItem tab);
}
