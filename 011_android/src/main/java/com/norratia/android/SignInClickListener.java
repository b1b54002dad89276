/*
 * Click handler for a signed-out account row. Offline it shows NoInternetDialog; otherwise it
 * calls login on the account at the updater's index, passing the fragment's activity.
 */
package com.norratia.android;

import android.view.View;
import app.util.NorratiaUtils;

final class SignInClickListener implements View.OnClickListener {
    private AccountStatusUpdater updater;
    
    SignInClickListener(AccountStatusUpdater accountStatusUpdater) {
        updater = accountStatusUpdater;
    }
    
    @Override
    public final void onClick(View view) {
        if (!NorratiaUtils.isNetworkAvailable())
            new NoInternetDialog().show(updater.fragment.activity.getFragmentManager(), null);
        // Sign this user in.
        else
            updater.fragment.accounts[updater.index].login(updater.fragment.activity);
    }
}
