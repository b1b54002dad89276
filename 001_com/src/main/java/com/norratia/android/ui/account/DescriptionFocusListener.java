package com.norratia.android.ui.account;

import android.view.View;

import com.norratia.android.ui.NorratiaActivity;

/**
 * Focus on the description field of the share screen: the tab bar makes room for the keyboard
 * while the field has focus and comes back when it loses it.
 */
final class DescriptionFocusListener implements View.OnFocusChangeListener {
    private ShareFragment fragment;

    DescriptionFocusListener(ShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // The cast requires the share screen's host to be a NorratiaActivity; any other host
        // throws ClassCastException here.
        NorratiaActivity activity = (NorratiaActivity) fragment.getHostActivity();
        if (hasFocus) {
            activity.getTabBar().hide();
        } else {
            activity.getTabBar().show();
        }
    }
}
