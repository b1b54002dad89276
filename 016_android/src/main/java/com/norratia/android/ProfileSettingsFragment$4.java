package com.norratia.android;

import android.view.View;
import app.util.NorratiaUtils;

/**
 * Rebuilds one network row to match its sign-in state; posted as a Runnable so view updates can
 * run on the UI thread.
 */
final class ProfileSettingsFragment$4 implements Runnable {
    private boolean signedIn;
    final int index;
    final com.norratia.android.ProfileSettingsFragment fragment;

    ProfileSettingsFragment$4(com.norratia.android.ProfileSettingsFragment settingsFragment,
                              boolean isSignedIn, int networkIndex) {
        this.fragment = settingsFragment;
        this.index = networkIndex;
        this.signedIn = isSignedIn;
    }

    @Override
    public final void run() {
        if (!signedIn) {
            // signed out
            fragment.usernameViews.get(this.index).setText(NorratiaUtils.getString("norratiaNoAccountLinked"));
            fragment.signOutButtons.get(this.index).setBackgroundColor(NorratiaUtils.getColor("norratiaButtonActive"));
            fragment.signOutButtons.get(this.index).setText(NorratiaUtils.getString("norratiaSignIn"));
            // The listener reads the network name when clicked, not when set, so it picks up the
            // fragment's current array contents.
            fragment.signOutButtons.get(this.index).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Norratia.getAuthCenter();
                    ProfileSettingsFragment$4.this.fragment.platforms.get(index).login(ProfileSettingsFragment$4.this.fragment.activity);
                }
            });
        } else {
            // signed in
            fragment.signOutButtons.get(this.index).setBackgroundColor(NorratiaUtils.getColor("norratiaButtonInactive"));
            fragment.signOutButtons.get(this.index).setText(NorratiaUtils.getString("norratiaSignOut"));
            fragment.signOutButtons.get(this.index).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Signing out goes through the fragment by index, so index must stay in range
                    // of its arrays.
                    ProfileSettingsFragment$4.this.fragment.platforms.get(index).logout();
                }
            });
        }
    }
}
