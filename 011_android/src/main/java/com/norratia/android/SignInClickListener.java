package com.norratia.android;

import android.view.View;

import sdk.ui.core.util.LoadingOverlay;

final class SignInClickListener implements View.OnClickListener {
    private AccountStatusUpdater updater;
    
    SignInClickListener(AccountStatusUpdater accountStatusUpdater) {
        updater = accountStatusUpdater;
    }
    
    @Override
    public final void onClick(View view) {
        // Linking a network account requires being signed in first.
        if (!LoadingOverlay.isSignedIn())
            new SignInRequiredDialog().show(updater.fragment.activity.getFragmentManager(), null);
        // Sign this user in.
        else
            updater.fragment.accounts[updater.index].signIn(updater.fragment.activity);
    }
}
