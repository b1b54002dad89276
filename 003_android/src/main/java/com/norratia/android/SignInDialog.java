/*
 * Shows a sign-in prompt with the message stored in its arguments and three buttons. The buttons
 * dismiss the prompt, open the sign-in screen or open profile creation, both screens shown through
 * the activity's tab fragment manager.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.support.ui.fragment.BaseDialogFragment;

public final class SignInDialog extends BaseDialogFragment {
    NorratiaActivity activity;

	/**
	 * Used by the system when it recreates this dialog; the activity is then the one it is shown on.
	 */
	public SignInDialog() {
	}

	/**
	 * The message is kept in the fragment's arguments, so a recreated dialog still shows it.
	 */
	SignInDialog(NorratiaActivity activity, String message) {
		this.activity = activity;
		Bundle args = new Bundle();
		args.putString("message", message);
		setArguments(args);
	}

	@Override
	public final Dialog createDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // The activity field is empty after the system recreates the dialog through the
        // no-argument constructor, so the host activity is cast to NorratiaActivity instead; any
        // other host makes the cast throw.
        if (activity == null) activity = (NorratiaActivity) getActivity();
        
        // The negative button has a null listener, so it only dismisses the dialog.
        alertDialogBuilder.setTitle(Norratia.getString("norratiaSignIn"))
                .setMessage(getArguments().getString("message"))
                .setNegativeButton(Norratia.getString("norratiaOk"), null)
                .setNeutralButton(Norratia.getString("norratiaSignIn"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Both navigation buttons hand the new fragment to the tab fragment
                        // manager, and the alert dialog closes itself after either click.
                        activity.getTabFragmentManager().showFragment(new SignInFragment());
                    }
                })
                .setPositiveButton(Norratia.getString("norratiaCreateProfile"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.getTabFragmentManager().showFragment(new CreateProfileFragment());
                    }
                });


		return alertDialogBuilder.create();
	}
}
