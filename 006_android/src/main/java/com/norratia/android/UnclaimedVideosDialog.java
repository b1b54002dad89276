/*
 * Builds the dialog shown after sign-in when unclaimed videos exist. It uses localized title and
 * message strings and a single OK button; because the button's listener is null, tapping it just
 * dismisses the dialog.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public final class UnclaimedVideosDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String title = Norratia.getString("norratiaUnclaimedVideos");
        String message = Norratia.getString("norratiaAnyUnclaimedVideos");

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setNeutralButton(Norratia.getString("norratiaOk"), null);
        dialog.setTitle(title);
        dialog.setMessage(message);

        return dialog.create();
    }
}
