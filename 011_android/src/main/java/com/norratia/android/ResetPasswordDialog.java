/*
 * Shows the outcome of a password-reset request as an alert, choosing its title and message from a
 * JSON result. An error_code of 11 or 13 gets its own title and message, any other code a title
 * only, an "ok" key a success title and message, and a result with neither key a failure title.
 * The constructor also stores the result as a string argument, so when the system recreates the
 * dialog through the no-argument constructor, onCreateDialog parses it back. Only on success does
 * the OK button pop the current fragment from the tab fragment manager, reached through the
 * callback or, after recreation, through the host activity.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResetPasswordDialog extends DialogFragment {
    /**
     * Null after system recreation until onCreateDialog restores it from the arguments.
     */
    private JSONObject result;
    /**
     * Null after recreation; the OK handler then falls back to the host activity.
     */
    ForgotPasswordFragment callback;

    /**
     * Used by the system when it recreates this dialog; the result is then read back from the
     * arguments, and the callback is absent.
     */
    public ResetPasswordDialog() {
    }

    ResetPasswordDialog(final JSONObject result, final ForgotPasswordFragment callback) {
        this.result = result;
        this.callback = callback;
        Bundle args = new Bundle();
        // Stored as a string because a Bundle cannot hold a JSONObject directly.
        args.putString("result", result.toString());
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        if (result == null) {
            try {
                result = new JSONObject(getArguments().getString("result"));
            } catch (JSONException e) {
                // Unparseable arguments fall back to an empty result, which shows the failure
                // title with no message.
                result = new JSONObject();
            }
        }
        // These defaults remain if error_code cannot be read as an int; the dialog then has an
        // empty title and message.
        String errorString = "";
        String message = "";
        boolean emailSent = false;

        // error_code is checked before "ok", so a result containing both is shown as an error.
        if (result.has("error_code")) {
            try {
                int errorCode = result.getInt("error_code");
                switch (errorCode) {
                    case 11:
                        errorString = Norratia.getString("norratiaNoAccountFound");
                        message = Norratia.getString("norratiaSorryMatchingAccounts");
                        break;
                    case 13:
                        errorString = Norratia.getString("norratiaEmailNotSent");
                        message = Norratia.getString("norratiaAnotherPasswordReset");
                        break;
                    default:
                        // An unknown code gets a title and an empty message.
                        Norratia.NorratiaLog.warn("Unknown error code in reset password dialog.");
                        errorString = Norratia.getString("norratiaEmailNotSent");
                        break;
                }
            } catch (JSONException e) {
                Norratia.NorratiaLog.warn("Error parsing error code in json returned from reset password task.");
                e.printStackTrace();
            }
        } else if (result.has("ok")) {
            errorString = Norratia.getString("norratiaEmailSent");
            message = Norratia.getString("norratiaWeveEmailedYou");
            emailSent = true;
        } else {
            // A result with neither key is treated as a failed send.
            errorString = Norratia.getString("norratiaEmailNotSent");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Only a successful send closes the reset screen when OK is tapped; on failure OK just
        // dismisses the dialog so the user can try again. A recreated dialog reaches the screen
        // through the activity it is on.
        if (emailSent) {
            builder.setNeutralButton(Norratia.getString("norratiaOk"), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    (callback != null ? callback.tabActivity : (NorratiaActivity) getActivity()).getTabFragmentManager().popFragment();
                }
            });
        } else {
            // A null listener makes OK only dismiss the dialog.
            builder.setNeutralButton(Norratia.getString("norratiaOk"), null);
        }
        builder.setTitle(errorString)
                .setMessage(message);

        final AlertDialog alert = builder.create();
        return alert;
    }
}
