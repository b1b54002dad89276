/*
 * Applies one account's sign-in state to its row on the profile settings screen.
 * ProfileSettingsFragment.onAuthChange creates it and posts it to the UI thread. It reads the
 * fragment's parallel lists at one index and swaps that row's icon and its toggle's checked state,
 * label and click listener. For the Norratia account it also shows or hides the profile editing
 * rows.
 */
package com.norratia.android.ui.account;

import android.view.View;
import android.view.ViewGroup;

import com.norratia.android.ui.status.TabBuilder;
import com.norratia.android.Norratia;

import java.util.LinkedList;
import java.util.List;
import app.util.NorratiaUtils;

final class AuthStatusRunnable implements Runnable {
    final ProfileSettingsFragment fragment;
    /**
     * Position of the account in every one of the fragment's parallel lists, as found by
     * indexOfAccount; it is not checked again here.
     */
    final int index;
    private boolean authorized;
    private String accountName;

    AuthStatusRunnable(ProfileSettingsFragment f,
                       final int index,
                       boolean authorized,
                       String accountName) {
        this.fragment = f;
        this.index = index;
        this.authorized = authorized;
        this.accountName = accountName;
    }

    @Override
    public final void run() {

        // The icon is picked for the new state before either branch, so it updates for sign-in and
        // sign-out alike.
        fragment.icons.get(index).setImageResource(fragment.accounts.get(index).getIconId(authorized));
        if (!authorized) {
            // Signed out: the toggle is checked, reads sign in and starts sign-in when clicked.
            // The loading overlay that the sign-out dialog put on the same parent is removed here,
            // once the signed-out state arrives.
            ViewGroup parent = (ViewGroup) fragment.rootView.getParent();
            TabBuilder.hideLoadingOverlay(parent);
            fragment.usernameViews.get(index).setText(
                    NorratiaUtils.getString("norratiaNoAccountLinked"));
            fragment.signOutToggles.get(index).setChecked(true);
            fragment.signOutToggles.get(index).setText(NorratiaUtils.getString("norratiaSignIn"));
            fragment.signOutToggles.get(index).setOnClickListener(
                    new SignInClickListener(this));
        } else {
            // Reset the toggle button to its signed-in state.
            fragment.signOutToggles.get(index).setChecked(false);
            fragment.signOutToggles.get(index).setText(NorratiaUtils.getString("norratiaSignOut"));
            fragment.signOutToggles.get(index).setOnClickListener(
                    new SignOutClickListener(this));
        }

        // Special case for the own service account: hide / show profile editing
        if ("Norratia".equals(accountName)) {
            // Profile editing and its divider are visible only while the Norratia account is
            // signed in; GONE also frees their layout space.
            int visibility = authorized ? View.VISIBLE : View.GONE;
            List<View> elements = new LinkedList<View>();
            elements.add(fragment.rootView.findViewById(NorratiaUtils.getResourceId("id", "editProfileLayout")));
            elements.add(fragment.rootView.findViewById(NorratiaUtils.getResourceId("id", "firstDivider")));

            for (View e : elements) {
                e.setVisibility(visibility);
            }
        }
    }
}
