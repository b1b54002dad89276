package com.norratia.android.ui.account;

import android.view.View;

import com.norratia.android.ui.dialog.NoInternetDialog;
import app.util.NorratiaUtils;

/**
 * Share option of the share screen. A click flips the option; switching it on also signs in to its
 * account, which needs the network: without it the option is switched back off and the
 * no-internet dialog is shown.
 */
final class ShareOptionClickListener implements View.OnClickListener {
    private ShareFragment fragment;
    private int shareOption;

    ShareOptionClickListener(ShareFragment fragment, int shareOption) {
        this.fragment = fragment;
        this.shareOption = shareOption;
    }

    @Override
    public final void onClick(View view) {
        // The second call below undoes this one, so true here means the option was just switched
        // on.
        boolean switchedOn = ShareFragment.toggleShareOn(fragment, shareOption);

        // Options without an account only flip; there is nothing to sign in to.
        if (switchedOn && fragment.shareAccounts[shareOption] != null) {
            if (!NorratiaUtils.isNetworkAvailable()) {
                new NoInternetDialog().show(fragment.getHostActivity().getFragmentManager(), null);
                // Toggling again restores the off state before returning.
                ShareFragment.toggleShareOn(fragment, shareOption);
                return;
            }

            fragment.shareAccounts[shareOption].login(fragment.getHostActivity());
        }
    }
}
