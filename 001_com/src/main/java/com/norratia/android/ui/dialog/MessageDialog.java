package com.norratia.android.ui.dialog;

import android.support.v4.app.DialogFragment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.content.DialogInterface;

import com.norratia.android.Norratia;
import app.util.NorratiaUtils;

/** A dialog that simply shows a message with an "OK" button. */
public final class MessageDialog extends DialogFragment {

  private String title = null;
  private String message = null;
  private DialogInterface.OnClickListener neutralListener = null;

  /**
   * Setters return this so calls can be chained before the dialog is shown.
   */
  public MessageDialog setTitle(String title) {
    this.title = title;
    return this;
  }

  public MessageDialog setMessage(String message) {
    this.message = message;
    return this;
  }

  public MessageDialog setNeutralListener(DialogInterface.OnClickListener listener) {
    this.neutralListener = listener;
    return this;
  }

  /**
   * Title and message are saved with the fragment, so a dialog the system recreates still shows
   * them; the listener is not, so its OK button only closes the dialog.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("title", title);
    outState.putString("message", message);
  }

  /**
   * Title and message may still be null if their setters were never called; the builder then shows
   * no title or message. A null listener means the OK button only closes the dialog.
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      title = savedInstanceState.getString("title");
      message = savedInstanceState.getString("message");
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setNeutralButton(NorratiaUtils.getString("norratiaOk"), neutralListener)
            .setTitle(title).setMessage(message);

    return builder.create();
  }

}
