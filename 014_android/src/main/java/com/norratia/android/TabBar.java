/*
 * Holds the tab items as a list while also owning the tabbar layout that shows their views and the
 * set of listeners told about selection. The constructor builds three tabs for mode 0 or two for
 * mode 1, adds each view to the layout with a click handler, and highlights position 0. A click
 * highlights the tapped tab; selectTab then notifies listeners, unhighlights the previous tab and
 * records the new index. Lookups use list positions, so each tab's stored index must equal its
 * position.
 */
package com.norratia.android;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;

public final class TabBar extends ArrayList<TabItem> {
    private LinearLayout tabLayout;
    /**
     * Because this is a HashSet, adding the same listener twice keeps one entry, and notification
     * order is unspecified.
     */
    private HashSet<TabListener> listeners;
    private int selectedIndex;

    public TabBar(NorratiaActivity activity, int mode) {
        this.listeners = new HashSet();
        tabLayout = ((LinearLayout) activity.findViewById(Norratia.getResourceIdByName("id", "tabbar")));

        if (mode == 0) {
            add(0, new TabBuilder().setActivity(activity)
                    .setType(TabItem.TabType.SHARE)
                    .setIconResource(Norratia.getResourceIdByName("drawable", "norratia_share_icon"))
                    .setPaddingDp(11)
                    .setSelected(false)
                    .setIndex(0)
                    .build());
            add(1, new TabBuilder().setActivity(activity)
                    .setType(TabItem.TabType.WATCH)
                    .setIconResource(Norratia.getResourceIdByName("drawable", "norratia_watch_icon"))
                    .setPaddingDp(11)
                    .setSelected(true)
                    .setIndex(1)
                    .build());
            add(2, new TabBuilder().setActivity(activity)
                    .setType(TabItem.TabType.PROFILE)
                    .setIconResource(Norratia.getResourceIdByName("drawable", "norratia_profile_icon"))
                    .setPaddingDp(11)
                    .setSelected(true)
                    .setIndex(2)
                    .build());
        } else if (mode == 1) {
            add(0, new TabBuilder().setActivity(activity)
                    .setType(TabItem.TabType.WATCH)
                    .setIconResource(Norratia.getResourceIdByName("drawable", "norratia_watch_icon"))
                    .setPaddingDp(11)
                    .setSelected(true)
                    .setIndex(0)
                    .build());
            add(1, new TabBuilder().setActivity(activity)
                    .setType(TabItem.TabType.PROFILE)
                    .setIconResource(Norratia.getResourceIdByName("drawable", "norratia_profile_icon"))
                    .setPaddingDp(11)
                    .setSelected(true)
                    .setIndex(1)
                    .build());
        }

        // Every tab starts unhighlighted; the call after the loop then highlights position 0.
        for (final TabItem item : this) {
            item.getView().setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    TabBar.this.onTabClicked(item);
                }
            });
            tabLayout.addView(item.getView());
            unhighlightTab(item.getIndex());
        }

        // Position 0 starts selected, which is SHARE in mode 0 and WATCH in mode 1. With no tabs,
        // get(0) in highlightTab throws IndexOutOfBoundsException.
        selectedIndex = 0;
        highlightTab(0);
    }

    /**
     * Sets both the focus background colour and the view's selected state; unhighlightTab reverses
     * both.
     */
    private void highlightTab(int index) {
        get(index).getView().setBackgroundColor(Norratia.getColor2("norratiaTabItemFocusColor"));
        get(index).getView().setSelected(true);
    }

    private void unhighlightTab(int index) {
        get(index).getView().setBackgroundColor(Norratia.getColor2("norratiaTabItemUnfocusColor"));
        get(index).getView().setSelected(false);
    }

    public final void hideBar() {
        this.tabLayout.setVisibility(View.GONE);
    }

    public final void showBar() {
        this.tabLayout.setVisibility(View.VISIBLE);
    }

    public final TabItem getSelectedTab() {
        return this.get(this.selectedIndex);
    }

    /**
     * For example, with position 0 selected, clicking position 2 highlights 2 and gives each
     * listener onTabSelected(tab 2) then onTabUnselected(tab 0). It then unhighlights 0 and sets
     * selectedIndex to 2. Clicking the already selected tab highlights it again and sends
     * onTabReselected.
     */
    protected final void onTabClicked(TabItem tab) {
        int selectedIndex = tab.getIndex();
        this.highlightTab(selectedIndex);
        this.selectTab(selectedIndex);
    }

    /**
     * Out-of-range indexes are ignored. On a real change each listener gets selected then
     * unselected. The old tab is unhighlighted after the listeners, whether or not any is
     * registered.
     */
    private synchronized void selectTab(int index) {
        if ((index >= 0) && (index < this.size())) {
            for (final TabListener listener : this.listeners) {
                if (index != this.selectedIndex) {
                    listener.onTabSelected(this.get(index));
                    listener.onTabUnselected(this.get(this.selectedIndex));
                }
                else {
                    listener.onTabReselected(this.get(this.selectedIndex));
                }
            }
            if (index != this.selectedIndex) {
                this.unhighlightTab(this.selectedIndex);
            }
            this.selectedIndex = index;
        }
    }

    public final void addListener(TabListener listener) {
        this.listeners.add(listener);
    }
}
