/*
 * Shows the result of a password-reset request as an alert. It reads the JSON response: error code
 * 11 means no account was found, 13 means an email was not sent because another reset is pending,
 * and "ok" means the email was sent. Only the success case gets an Ok button that pops the
 * forgot-password screen from the tab stack. The response is also stored as a string argument, so
 * a dialog recreated by the system rebuilds the same message from it.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResetPasswordDialog extends DialogFragment
{
    /**
     * Set directly by the two-argument constructor. After recreation it is null until
     * onCreateDialog parses it from the arguments.
     */
    private JSONObject response;
    ForgotPasswordFragment fragment;
    
    /**
     * Used by the system when it recreates this dialog; the response is then read back from the
     * arguments, and the fragment is absent.
     */
    public ResetPasswordDialog()
    {
    }
    
    /**
     * The JSON is copied into the arguments as text here; this is what the recreated dialog reads
     * back.
     */
    ResetPasswordDialog( JSONObject response, ForgotPasswordFragment fragment )
    {
        this.response = response;
        this.fragment = fragment;
        Bundle args = new Bundle();
        args.putString("response", response.toString());
        setArguments(args);
    }
    
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if( response == null )
        {
            try
            {
                response = new JSONObject(getArguments().getString("response"));
            }
            catch (JSONException e)
            {
                // Unparseable text becomes an empty object, which has no error_code or ok key, so
                // the dialog shows only the not-sent title.
                response = new JSONObject();
            }
        }
        String title = "";
        String message = "";
        boolean shouldGoBack = false;
        // error_code is checked first, so a response with both keys is treated as an error.
        if( response.has("error_code") )
        {
            try
            {
                int errorCode = response.getInt("error_code");
                switch( errorCode )
                {
                case 11:
                    title = Norratia.getString("norratiaNoAccountFound");
                    message = Norratia.getString("norratiaSorryMatchingAccounts");
                    break;
                case 13:
                    title = Norratia.getString("norratiaEmailNotSent");
                    message = Norratia.getString("norratiaAnotherPasswordReset");
                    break;
                // Any other code gets the not-sent title and an empty message.
                default:
                    Norratia.Log.e("Unknown error code in reset password dialog.");
                    title = Norratia.getString("norratiaEmailNotSent");
                    break;
                }
            }
            catch (JSONException e)
            {
                Norratia.Log.e("Error parsing error code in json returned from reset password task.");
                e.printStackTrace();
            }
        }
        else if( response.has("ok") )
        {
            title = Norratia.getString("norratiaEmailSent");
            message = Norratia.getString("norratiaWeveEmailedYou");
            shouldGoBack = true;
        }
        else
        {
            title = Norratia.getString("norratiaEmailNotSent");
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if( shouldGoBack )
        {
            builder.setNeutralButton(Norratia.getString("norratiaOk"), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Pops the forgot-password screen off the tab stack once the user acknowledges
                    // the sent email; a recreated dialog reaches it through the activity it is on.
                    (fragment != null ? fragment.norratiaActivity : (NorratiaActivity) getActivity()).getTabFragmentManager().back();
                }
            });
        }
        else
        {
            // A null listener makes Ok only dismiss the dialog, leaving the user on the current
            // screen.
            builder.setNeutralButton(Norratia.getString("norratiaOk"), null);
        }
        builder.setTitle(title)
               .setMessage(message);
        return builder.create();
    }
}
