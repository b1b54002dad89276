package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the outcome of a password reset request, judged from the server's JSON response.
 */
public final class ResetPasswordDialog extends DialogFragment
{
	private JSONObject response;
	ActivityHost host;

	/**
	 * Used by the system when it recreates this dialog; the response is then read back from the
	 * arguments, and the host is absent.
	 */
	public ResetPasswordDialog()
	{
	}

	ResetPasswordDialog(JSONObject response, ActivityHost host)
	{
		this.response = response;
		this.host = host;
		Bundle args = new Bundle();
		args.putString("response", response.toString());
		setArguments(args);
	}

	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if (this.response == null) {
			try {
				this.response = new JSONObject(getArguments().getString("response"));
			}
			catch (JSONException e)
			{
				this.response = new JSONObject();
			}
		}
		String title = "";
		String message = "";
		boolean dismiss = false;

		// An error code takes precedence over "ok"; a response with neither is treated as not
		// sent.
		if (this.response.has("error_code")) {
			try {
				switch (this.response.getInt("error_code")) {
				case 11:
					title = Norratia.getString("norratiaNoAccountFound");
					message = Norratia.getString("norratiaSorryMatchingAccounts");
					break;
				case 13:
					title = Norratia.getString("norratiaEmailNotSent");
					message = Norratia.getString("norratiaAnotherPasswordReset");
					break;
				default:
					Norratia.logger.error("Unknown error code in reset password dialog.");
					// Unknown codes keep the "not sent" title but leave the message empty.
					title = Norratia.getString("norratiaEmailNotSent");
				}

			}
			catch (JSONException e)
			{
				Norratia.logger.error("Error parsing error code in json returned from reset password task.");
				e.printStackTrace();
			}
		}
		else if (this.response.has("ok")) {
			title = Norratia.getString("norratiaEmailSent");
			message = Norratia.getString("norratiaWeveEmailedYou");
			dismiss = true;
		}
		else
		{
			title = Norratia.getString("norratiaEmailNotSent");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Only a successful send leaves the reset screen when OK is pressed; on failure OK just
		// closes the dialog. A recreated dialog reaches the screen through the activity it is on.
		if (dismiss)
			builder.setNeutralButton(Norratia.getString("norratiaOk"), new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					(ResetPasswordDialog.this.host != null ? ResetPasswordDialog.this.host.activity : (NorratiaActivity) getActivity()).getTabFragmentManager().popFragment();
				} } );
		else {
			builder.setNeutralButton(Norratia.getString("norratiaOk"), null);
		}
		builder.setTitle(title).setMessage(message) ;
		return builder.create();
	}
}
