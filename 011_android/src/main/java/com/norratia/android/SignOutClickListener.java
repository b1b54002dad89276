/*
 * Click handler for a signed-in account row. It opens SignOutDialogFragment for the account at the
 * updater's index and passes the fragment so the dialog can show progress over its view.
 */
package com.norratia.android;

import android.app.DialogFragment;
import android.view.View;

final class SignOutClickListener implements View.OnClickListener {
    private AccountStatusUpdater updater;

    SignOutClickListener(AccountStatusUpdater accountStatusUpdater) {
        updater = accountStatusUpdater;
    }
    
    public final void onClick(View view) {
        DialogFragment signOutDialog = new AccountSettingsFragment.SignOutDialogFragment(updater.fragment.accounts[updater.index], updater.fragment);
        signOutDialog.show(updater.fragment.activity.getFragmentManager(), null);
    }
}
