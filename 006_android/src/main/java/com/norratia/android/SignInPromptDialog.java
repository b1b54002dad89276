package com.norratia.android;

import android.support.v4.app.DialogFragment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.content.DialogInterface;
import app.util.NorratiaUtils;

/**
 * Asks the user to sign in or create a profile before continuing.
 */
final class SignInPromptDialog extends DialogFragment
{

    NorratiaActivity activity;
    private String message = "";

    SignInPromptDialog( NorratiaActivity activity, String message )
    {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Three buttons: "OK" just dismisses, "Sign in" and "Create profile" push the matching
        // screen onto the current tab's stack.
        builder.setTitle(NorratiaUtils.getString("norratiaSignIn")).setMessage(message).setNegativeButton(NorratiaUtils.getString("norratiaOk"), null).setNeutralButton(NorratiaUtils.getString("norratiaSignIn"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                activity.getTabFragmentManager().addToCurrentTab(new SignInFragment());
            }

        }).setPositiveButton(NorratiaUtils.getString("norratiaCreateProfile"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                activity.getTabFragmentManager().addToCurrentTab(new CreateProfileFragment());
            }

        });
        return builder.create();
    }
}
