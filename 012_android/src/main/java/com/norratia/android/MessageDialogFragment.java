package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * A simple titled message with a single button.
 */
final class MessageDialogFragment extends a.a.a.a.d
{
    private String title;
    private String message;

    MessageDialogFragment(String title, String message)
    {
        this.title = title;
        this.message = message;
    }

    @Override
    public Dialog b()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(h());
        builder.setNeutralButton("Okay", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // On dismissal, removes the fragment tagged "norratia_intermediate_view" if it
                    // exists, then commits. Nothing happens if it is not found.
                    a.a.a.a.e intermediaryView = h().getSupportFragmentManager().a("norratia_intermediate_view");
                    if (intermediaryView != null)
                    {
                        h().getSupportFragmentManager().a().a(intermediaryView).a();
                    }
                }
            }).setTitle(title).setMessage(message);
        return builder.create();
    }
}
