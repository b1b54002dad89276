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
public final class ChangeSuccessDialog extends DialogFragment {
    private ChangeCredentialsFragment owner;

    /**
     * Used by the system when it recreates this dialog; the owner is then absent.
     */
    public ChangeSuccessDialog() {
    }

    /**
     * The owner is passed through the constructor, so it is lost if the fragment framework
     * rebuilds this dialog; its credType is kept in the arguments.
     */
    ChangeSuccessDialog(ChangeCredentialsFragment owner) {
        super();
        this.owner = owner;
        Bundle args = new Bundle();
        args.putSerializable("credType", owner.credType);
        setArguments(args);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = NorratiaUtils.getString("norratiaSuccess");
        String text = "";

        // Reads the credType it was shown for from the arguments.
        if (getArguments() != null) {
            switch ((ChangeCredentialsFragment.CredType) getArguments().getSerializable("credType")) {
            case EMAIL:
                text = NorratiaUtils.getString("norratiaSuccessfullyChangedEmail");
                break;
            case PASSWORD:
                text = NorratiaUtils.getString("norratiaSuccessfullyChangedPassword");
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setNeutralButton(NorratiaUtils.getString("norratiaOk"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (ChangeSuccessDialog.this.owner != null) {
                            ChangeSuccessDialog.this.owner.clearFields();
                        }
                    }
                });

        builder.setTitle(title).setMessage(text);

        return builder.create();
    }
}
