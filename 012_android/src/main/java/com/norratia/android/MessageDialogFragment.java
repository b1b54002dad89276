package com.norratia.android;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.content.DialogInterface;

/**
 * A simple titled message with a single button. Title and message are kept in the fragment's
 * arguments, so a dialog the system recreates through the no-argument constructor still shows them.
 */
public final class MessageDialogFragment extends DialogFragment
{
    public MessageDialogFragment()
    {
    }

    MessageDialogFragment(String title, String message)
    {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        setArguments(args);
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
            }).setTitle(getArguments().getString("title")).setMessage(getArguments().getString("message"));
        return builder.create();
    }
}
