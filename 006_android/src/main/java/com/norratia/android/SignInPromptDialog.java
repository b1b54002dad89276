package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Asks the user to sign in or create a profile before continuing.
 */
final class SignInPromptDialog extends a.a.a.a.d
{

    NorratiaActivity activity;
    private String message = "";

    SignInPromptDialog( NorratiaActivity activity, String message )
    {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final Dialog a()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Three buttons: "OK" just dismisses, "Sign in" and "Create profile" push the matching
        // screen onto the current tab's stack.
        builder.setTitle(Norratia.getString("norratiaSignIn")).setMessage(message).setNegativeButton(Norratia.getString("norratiaOk"), null).setNeutralButton(Norratia.getString("norratiaSignIn"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                activity.getTabFragmentManager().addToStack(new SignInFragment());
            }

        }).setPositiveButton(Norratia.getString("norratiaCreateProfile"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                activity.getTabFragmentManager().addToStack(new CreateProfileFragment());
            }

        });
        return builder.create();
    }
}
