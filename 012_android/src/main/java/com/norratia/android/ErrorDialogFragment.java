package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import app.util.NorratiaUtils;

/**
 * Lint is suppressed because this fragment has no no-argument constructor. If the system recreates
 * it after a configuration change, the message field is not restored.
 */
@SuppressLint("ValidFragment")
public final class ErrorDialogFragment extends DialogFragment
{
    private String message;

    public ErrorDialogFragment(String message)
    {
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNeutralButton(NorratiaUtils.getString("norratiaOk"), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Returning does nothing; the dialog simply closes.
                    return;
                }
            })
            .setTitle(NorratiaUtils.getString("norratiaCannotLoad"))
            .setMessage(message);
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
