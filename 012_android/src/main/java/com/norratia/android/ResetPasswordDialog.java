/*
 * Shows an alert built from a password-reset JSON response. error_code 11 and 13 have their own
 * title and message, any other code gives only a "not sent" title, "ok" gives a success message,
 * and anything else also gives "not sent". Only on success does the OK button call back() on the
 * tab fragment manager. The response is also stored as a string argument, so a dialog rebuilt
 * through the empty constructor can parse it again.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;
import app.util.NorratiaUtils;

public final class ResetPasswordDialog extends DialogFragment
{
	private JSONObject response;
	/**
	 * Set only by the two-argument constructor, so it is null in a recreated dialog.
	 */
	ForgotPasswordFragment owner;
	
	/**
	 * Used by the system when it recreates this dialog; the response is then read back from the
	 * arguments, and the owner is absent.
	 */
	public ResetPasswordDialog()
	{
	}
	
	ResetPasswordDialog(JSONObject json, ForgotPasswordFragment aOwner)
	{
		response = json;
		owner = aOwner;
		Bundle args = new Bundle();
		// Serialised so that onCreateDialog can rebuild the response when the field is null.
		args.putString("response", json.toString());
		setArguments(args);
	}
	
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
		if (response == null) {
			try {
				// Unparseable text becomes an empty object, which falls through to the "not sent"
				// title.
				response = new JSONObject(getArguments().getString("response"));
			}
			catch (JSONException e) {
				response = new JSONObject();
			}
		}
		String title = "";
		String message = "";
		boolean ok = false;
		
		int error;
		// error_code is checked before "ok", so a response carrying both is shown as an error.
		if (response.has("error_code")) {
			try {
				switch (error = response.getInt("error_code")) {
				case 11:
					title = NorratiaUtils.getString("norratiaNoAccountFound");
					message = NorratiaUtils.getString("norratiaSorryMatchingAccounts");
					break;
				case 13:
					title = NorratiaUtils.getString("norratiaEmailNotSent");
					message = NorratiaUtils.getString("norratiaAnotherPasswordReset");
					break;
				default:
					Norratia.Logger.error("Unknown error code in reset password dialog.");
					// Unknown codes get a title but an empty message.
					title = NorratiaUtils.getString("norratiaEmailNotSent");
				}
			}
			catch (JSONException e) {
				// On this path the title and message both stay empty.
				Norratia.Logger.error("Error parsing error code in json returned from reset password task.");
				e.printStackTrace();
			}
		}
		else if (response.has("ok")) {
			title = NorratiaUtils.getString("norratiaEmailSent");
			message = NorratiaUtils.getString("norratiaWeveEmailedYou");
			ok = true;
		}
		else {
			title = NorratiaUtils.getString("norratiaEmailNotSent");
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Only success leaves the forgot password screen on OK; errors keep it open for another
		// try. A recreated dialog reaches the screen through the activity it is on.
		if (ok) {
			builder.setNeutralButton(NorratiaUtils.getString("norratiaOk"), new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which)
				{
					(owner != null ? owner.activity : (NorratiaActivity) getActivity()).getTabFragmentManager().back();
				}
			});
		}
		else {
			builder.setNeutralButton(NorratiaUtils.getString("norratiaOk"), null);
		}
		
		builder.setTitle(title).setMessage(message);
        
        return builder.create();
    }
}
