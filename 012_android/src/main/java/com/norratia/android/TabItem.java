package com.norratia.android;

import android.view.View;

/**
 * Tab item to be used in the NorratiaTabBar.
 * @see NorratiaTabBar
 */
public final class TabItem {
    /**
     * Possible types for a tab.
     */
    public enum TabType {
        SHARE,
        WATCH,
        PROFILE,
    };

    private String label;
    private TabType tabType;
    private boolean enabled;
    private int index;
    private View view;
    private boolean selected;
    private boolean requiresInternet;

    /**
     * The view stays null until a builder assigns one. NorratiaTabBar dereferences it, so tabs must
     * be built with a view.
     */
    public TabItem() {
        this.view = null;
    }

    /**
     * Gets the type of this TabItem.
     * @see NorratiaTabBar
     * @return The tab's type
     */
    public TabType getType() {
        return this.tabType;
    }

    /**
     * Sets the type of this TabItem.
     * @see NorratiaTabBar
     */
    public void setType(TabType type) {
        this.tabType = type;
    }

    /**
     * Gets the label of this TabItem.
     * @see NorratiaTabBar
     * @return The tab's label
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * Sets the label of this TabItem.
     * @see NorratiaTabBar
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Boolean check for whether or not this TabItem is enabled.
     * @see NorratiaTabBar
     * @return Whether this tab is enabled or not
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Sets whether or not this TabItem is enabled.
     * @see NorratiaTabBar
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Sets whether or not this TabItem starts out selected.
     * @see NorratiaTabBar
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Sets whether or not this TabItem needs an internet connection to be shown.
     * @see NorratiaTabBar
     */
    public void setRequiresInternet(boolean requiresInternet) {
        this.requiresInternet = requiresInternet;
    }

    /**
     * Gets the index of this TabItem inside the NorratiaTabBar.

     * @see NorratiaTabBar
     * @return The tab's index
     */
    public int getIndex() {
        return this.index;
    }

    /**
     * Sets the index of this TabItem inside the NorratiaTabBar.
     * @see NorratiaTabBar
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Gets the View of this TabItem to be shown.
     * @see NorratiaTabBar
     * @return The tab's View element
     */
    public View getView() {
        return this.view;
    }

    /**
     * Sets the View of this TabItem to be shown.
     * @see NorratiaTabBar
     */
    public void setView(View view) {
        this.view = view;
    }
}
