package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import app.util.NorratiaUtils;

/**
 * The message is kept in the fragment's arguments, so a dialog the system recreates through the
 * no-argument constructor still shows it.
 */
@SuppressLint("ValidFragment")
public final class ErrorDialogFragment extends DialogFragment
{
    public ErrorDialogFragment()
    {
    }

    public ErrorDialogFragment(String message)
    {
        Bundle args = new Bundle();
        args.putString("message", message);
        setArguments(args);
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
            .setMessage(getArguments().getString("message"));
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
