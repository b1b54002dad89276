/*
 * Shows a sign-in prompt with three buttons: Ok only dismisses, Sign In opens SignInFragment, and
 * Create Profile opens CreateProfileFragment. Each screen is pushed onto the activity's current
 * tab through its tab fragment manager.
 */
package com.norratia.android;

import android.support.v4.app.DialogFragment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.content.DialogInterface;
import app.util.NorratiaUtils;

/**
 * Asks the user to sign in or create a profile before continuing. The message is kept in the
 * fragment's arguments, so a dialog the system recreates still shows it.
 */
public final class SignInPromptDialog extends DialogFragment
{

    /**
     * Set only by the two-argument constructor; it is null after the system recreates the dialog
     * through the empty constructor.
     */
    NorratiaActivity activity;

    public SignInPromptDialog()
    {
    }

    SignInPromptDialog( NorratiaActivity activity, String message )
    {
        this.activity = activity;
        Bundle args = new Bundle();
        args.putString("message", message);
        setArguments(args);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Falls back to the host activity, which must then be a NorratiaActivity or the cast
        // throws ClassCastException.
        if (activity == null) activity = (NorratiaActivity) getActivity();
        // The Ok button has a null listener, so it only dismisses the dialog.
        builder.setTitle(NorratiaUtils.getString("norratiaSignIn")).setMessage(getArguments().getString("message")).setNegativeButton(NorratiaUtils.getString("norratiaOk"), null).setNeutralButton(NorratiaUtils.getString("norratiaSignIn"), new DialogInterface.OnClickListener() {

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
