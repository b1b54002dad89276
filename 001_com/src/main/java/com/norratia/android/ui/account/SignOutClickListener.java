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
        DialogFragment signOutDialog = new ProfileSettingsFragment.SignOutDialogFragment(status.fragment.accounts.get(status.index), status.fragment);
        signOutDialog.show(status.fragment.getHostActivity().getFragmentManager(), null);
    }
}
