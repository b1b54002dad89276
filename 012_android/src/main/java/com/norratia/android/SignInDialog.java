package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

/**
 * Offers signing in or creating a profile by pushing that screen onto the owner's tab stack.
 */
final class SignInDialog extends a.a.a.a.d {

	private String message = "";
	NorratiaActivity owner;

	SignInDialog(NorratiaActivity owner, String message) {
		this.owner = owner;
		this.message = message;
	}
	
	@Override
	public Dialog b() {

		AlertDialog.Builder builder = new AlertDialog.Builder(h());

		builder.setTitle(Norratia.getString("norratiaSignIn"))
		.setMessage(message)
		.setNegativeButton(Norratia.getString("norratiaOk"), null)
		.setNeutralButton(Norratia.getString("norratiaSignIn"), new OnClickListener() {

			public void onClick(
					DialogInterface dialog, int which) {
				owner.getTabFragmentManager().pushFragment(new SignInFragment());
			}
		})
		.setPositiveButton(Norratia.getString("norratiaCreateProfile"), new OnClickListener() {

			public void onClick(
					DialogInterface dialog, int which) {
				owner.getTabFragmentManager().pushFragment(new CreateProfileFragment());
			}
		});

		AlertDialog dialog = builder.create();
		return dialog;

	}

}
