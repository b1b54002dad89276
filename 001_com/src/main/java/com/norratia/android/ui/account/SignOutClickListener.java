package com.norratia.android.ui.account;

import android.app.DialogFragment;
import android.view.View;

/**
 * Sign-out button of one account row on the settings screen: asks for confirmation first.
 */
final class SignOutClickListener implements View.OnClickListener {
    private AuthStatusRunnable status;

    SignOutClickListener(AuthStatusRunnable status) {
        this.status = status;
    }

    @Override
    public final void onClick(View view) {
        // The dialog is an inner class of the fragment, so it is created through the fragment.
        DialogFragment signOutDialog = status.fragment.new SignOutDialogFragment(status.fragment.accounts.get(status.index));
        // The account object is fixed when the dialog is created, so it signs out this row's
        // account even if the list changes.
        signOutDialog.show(status.fragment.getHostActivity().getFragmentManager(), null);
    }
}
