/*
 * A Runnable that AccountSettingsFragment.onAuthChange posts to the UI thread to restyle one
 * account row. The Sign In or Sign Out label, button colour and click listener all follow the
 * signed-in flag. The new click listener keeps this updater so it can later reach the fragment and
 * the row index.
 */
package com.norratia.android;

import android.view.ViewGroup;
import app.util.NorratiaUtils;
import com.norratia.android.ui.util.TabBuilder;

final class AccountStatusUpdater implements Runnable {
    final AccountSettingsFragment fragment;
    private boolean signedIn;
    final int index;
    
    AccountStatusUpdater(AccountSettingsFragment accountSettingsFragment, boolean signedIn, int index) {
        fragment = accountSettingsFragment;
        this.signedIn = signedIn;
        this.index = index;
    }
    
    public final void run() {
        // Only the button changes on this branch; the username text is set separately by
        // onUsernameUpdate.
        if (signedIn) {
            fragment.signOutButtons[index].setBackgroundColor(NorratiaUtils.getColor("norratiaButtonInactive"));
            fragment.signOutButtons[index].setText(NorratiaUtils.getString("norratiaSignOut"));
            fragment.signOutButtons[index].setOnClickListener(new SignOutClickListener(this));
        }
        else {
            // The sign-out dialog shows progress on this same parent before calling logout, and
            // this branch hides it.
            TabBuilder.hideProgress((ViewGroup)fragment.view.getParent());
            fragment.usernames[index].setText(NorratiaUtils.getString("norratiaNoAccountLinked"));
            fragment.signOutButtons[index].setBackgroundColor(NorratiaUtils.getColor("norratiaButtonActive"));
            fragment.signOutButtons[index].setText(NorratiaUtils.getString("norratiaSignIn"));
            fragment.signOutButtons[index].setOnClickListener(new SignInClickListener(this));
        }
    }
}
