/*
 * Plain holder for one tab's type, label, selected flag, position index and view; TabBuilder fills
 * it and TabBar reads it. In TabBar the index must match the tab's list position, and the view
 * stays null until build() sets it.
 */
package com.norratia.android;

import android.view.View;

public final class TabItem {
    private TabType type;
    private String label;
    private boolean selected;
    private int index;
    private View view = null;

    public final TabType getType() {
        return this.type;
    }
    public final void setType(TabType type) {
        this.type = type;
    }
    public final String getLabel() {
        return this.label;
    }
    public final void setLabel(String label) {
        this.label = label;
    }
    public final boolean isSelected() {
        return this.selected;
    }
    public final void setSelected(boolean selected) {
        this.selected = selected;
    }
    public final int getIndex() {
        return this.index;
    }
    public final void setIndex(int index) {
        this.index = index;
    }
    public final View getView() {
        return this.view;
    }
    public final void setView(View view) {
        this.view = view;
    }

    public static enum TabType {
        SHARE,
        WATCH,
        PROFILE
    }
}
