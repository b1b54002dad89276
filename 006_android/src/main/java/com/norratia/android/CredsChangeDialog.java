/*
 * Success dialog shown after a credential change. The title is fixed, the message follows the
 * owning ChangeCredsFragment's credType, and its single OK button clears that fragment's edit
 * texts.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import app.util.NorratiaUtils;

public final class CredsChangeDialog extends DialogFragment {

    private ChangeCredsFragment fragment;

    /**
     * Used by the system when it recreates this dialog; the fragment is then absent.
     */
    public CredsChangeDialog() {
    }

    CredsChangeDialog(ChangeCredsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // set dialog content
        String title = NorratiaUtils.getString("norratiaSuccess");
        // Stays empty without a fragment or for any other credType, so only the title shows.
        String message = "";
        if (fragment != null) {
            switch (fragment.credType) {
            case EMAIL:
                message = NorratiaUtils.getString("norratiaSuccessfullyChangedEmail");
                break;
            case PASSWORD:
                message = NorratiaUtils.getString("norratiaSuccessfullyChangedPassword");
                break;
            default:
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNeutralButton(NorratiaUtils.getString("norratiaOk"),
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a fragment, OK only closes the dialog, as any AlertDialog button does.
                if (fragment != null) {
                    fragment.clearEditTexts();
                }
            }
        })
        .setTitle(title).setMessage(message);

        // create dialog
        return builder.create();
    }
}
