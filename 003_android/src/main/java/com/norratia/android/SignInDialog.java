package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import app.support.ui.fragment.BaseDialogFragment;

/**
 * Tells the user to sign in, offering to sign in or create a profile; OK just closes the dialog.
 */
final class SignInDialog extends BaseDialogFragment {
    NorratiaActivity activity;
	private String message = "";

	/**
	 * Fragments are normally recreated by the system through a no-argument constructor, and this
	 * one takes arguments, so a recreated instance would lack its activity and message.
	 */
	SignInDialog(NorratiaActivity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public final Dialog createDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        
        alertDialogBuilder.setTitle(Norratia.getString("norratiaSignIn"))
                .setMessage(message)
                .setNegativeButton(Norratia.getString("norratiaOk"), null)
                .setNeutralButton(Norratia.getString("norratiaSignIn"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Both buttons switch tabs through the stored activity, which must still
                        // be alive when the button is pressed.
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
