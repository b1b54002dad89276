package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import app.util.NorratiaUtils;

/**
 * Confirms a successful change; pressing OK clears the owning form.
 */
final class ChangeSuccessDialog extends DialogFragment {
    private ChangeCredentialsFragment owner;

    /**
     * A non-default constructor means the fragment framework cannot rebuild this dialog after
     * recreation, as owner would be lost.
     */
    ChangeSuccessDialog(ChangeCredentialsFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = NorratiaUtils.getString("norratiaSuccess");
        String text = "";

        // Reads credType from the owner, so the owner must still hold the type it was shown for.
        switch (owner.credType) {
        case EMAIL:
            text = NorratiaUtils.getString("norratiaSuccessfullyChangedEmail");
            break;
        case PASSWORD:
            text = NorratiaUtils.getString("norratiaSuccessfullyChangedPassword");
            break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setNeutralButton(NorratiaUtils.getString("norratiaOk"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        ChangeSuccessDialog.this.owner.clearFields();
                    }
                });

        builder.setTitle(title).setMessage(text);

        return builder.create();
    }
}
