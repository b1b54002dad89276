package com.norratia.android.ui.account;

import android.view.View;

import com.norratia.android.ui.dialog.NoInternetDialog;
import app.util.NorratiaUtils;

/**
 * Sign-in button of one account row on the settings screen. Linking an account needs the network,
 * so without it the no-internet dialog is shown instead.
 */
final class SignInClickListener implements View.OnClickListener {
    private AuthStatusRunnable status;

    SignInClickListener(AuthStatusRunnable status) {
        this.status = status;
    }

    @Override
    public final void onClick(View view) {
        if (!NorratiaUtils.isNetworkAvailable()) {
            new NoInternetDialog().show(status.fragment.getHostActivity().getFragmentManager(), null);
        } else {
            // status.index must still be a valid position in the fragment's accounts list when the
            // click arrives.
            status.fragment.accounts.get(status.index).login(status.fragment.getHostActivity());
        }
    }
}
