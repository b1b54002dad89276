package com.norratia.android;

import android.view.View;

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
            fragment.accountStatusTexts[this.index].setText(Norratia.getString("norratiaNoAccountLinked"));
            fragment.authButtons[this.index].setBackgroundColor(Norratia.getColor2("norratiaButtonActive"));
            fragment.authButtons[this.index].setText(Norratia.getString("norratiaSignIn"));
            // The listener reads the network name when clicked, not when set, so it picks up the
            // fragment's current array contents.
            fragment.authButtons[this.index].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AuthCenter authCenter = Norratia.getAuthCenter();
                    authCenter.beginAuthIfNeeded(ProfileSettingsFragment$4.this.fragment.networkNames[index], ProfileSettingsFragment$4.this.fragment.mainActivity);
                }
            });
        } else {
            // signed in
            fragment.authButtons[this.index].setBackgroundColor(Norratia.getColor2("norratiaButtonInactive"));
            fragment.authButtons[this.index].setText(Norratia.getString("norratiaSignOut"));
            fragment.authButtons[this.index].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Signing out goes through the fragment by index, so index must stay in range
                    // of its arrays.
                    ProfileSettingsFragment$4.this.fragment.signOut(index);
                }
            });
        }
    }
}
