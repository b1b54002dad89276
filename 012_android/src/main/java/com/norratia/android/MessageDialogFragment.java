package com.norratia.android;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.content.DialogInterface;

/**
 * A simple titled message with a single button.
 */
final class MessageDialogFragment extends DialogFragment
{
    private String title;
    private String message;

    MessageDialogFragment(String title, String message)
    {
        this.title = title;
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNeutralButton("Okay", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // On dismissal, removes the fragment tagged "norratia_intermediate_view" if it
                    // exists, then commits. Nothing happens if it is not found.
                    Fragment intermediaryView = getActivity().getSupportFragmentManager().findFragmentByTag("norratia_intermediate_view");
                    if (intermediaryView != null)
                    {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(intermediaryView).commit();
                    }
                }
            }).setTitle(title).setMessage(message);
        return builder.create();
    }
}
