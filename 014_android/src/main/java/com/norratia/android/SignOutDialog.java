package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.norratia.android.accounts.ServiceAccount;

/**
 * Asks the user to confirm signing out of one service account.
 */
public final class SignOutDialog extends DialogFragment {

    private ServiceAccount presenter;

    /**
     * Used by the system when it recreates this dialog; the presenter is then gone, so the dialog
     * closes (see onCreate).
     */
    public SignOutDialog() {
    }

    SignOutDialog(ServiceAccount presenter) {
        super();
        this.presenter = presenter;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (presenter == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title key is built from the service name, such as norratiaConfirm plus the name plus
        // SignOut; each service needs that string.
        String title = Norratia.getString(new StringBuilder("norratiaConfirm").append(presenter.getServiceName()).append("SignOut").toString());
        String message = Norratia.getString("norratiaAreYouSure");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setPositiveButton(Norratia.getString("norratiaSignOut"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button signs out; cancel simply dismisses the dialog.
                        presenter.signOut();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setTitle(title).setMessage(message);

        return builder.create();
    }
}
