package com.norratia.android;

import android.app.DialogFragment;
import android.view.View;

final class SignOutClickListener implements View.OnClickListener {
    private AccountStatusUpdater updater;

    SignOutClickListener(AccountStatusUpdater accountStatusUpdater) {
        updater = accountStatusUpdater;
    }
    
    public final void onClick(View view) {
        // Dialog creation goes through the fragment instance because the dialog is an inner class.
        DialogFragment signOutDialog = updater.fragment.new SignOutDialogFragment(updater.fragment.accounts[updater.index]);
        signOutDialog.show(updater.fragment.activity.getFragmentManager(), null);
    }
}
