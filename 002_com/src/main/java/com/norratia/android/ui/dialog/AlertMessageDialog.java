/*
 * Builds a titled alert with one neutral OK button. Callers set the title, message and button
 * listener with chained setters before showing it, and createDialog reads those fields when the
 * dialog is built from the host activity.
 */
package com.norratia.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import sdk.shared.base.app.BaseDialog;
import app.util.NorratiaUtils;

public final class AlertMessageDialog extends BaseDialog
{
  private String title = null;
  private String message = null;
  /**
   * Given to the neutral button as its click handler; left null when no setter call supplies one.
   */
  private DialogInterface.OnClickListener buttonListener = null;

  public final AlertMessageDialog setTitle(String title)
  {
    this.title = title;
    return this;
  }

  public final AlertMessageDialog setMessage(String message)
  {
    this.message = message;
    return this;
  }

  /**
   * Title and message are saved with the fragment, so a dialog the system recreates still shows
   * them; the listener is not, so its OK button only closes the dialog.
   */
  @Override
  public final void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putString("title", title);
    outState.putString("message", message);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Null on first creation, so the values stored by the setters are kept.
    if (savedInstanceState != null)
    {
      title = savedInstanceState.getString("title");
      message = savedInstanceState.getString("message");
    }
  }

  @Override
  public final Dialog createDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
    // The fields are read only here, so setters called after the dialog is built do not change it.
    builder.setNeutralButton(NorratiaUtils.getString("norratiaOk"), buttonListener).setTitle(title).setMessage(message);

    return builder.create();
  }

  /**
   * Returns this so it chains with the other setters, as in new
   * AlertMessageDialog().setTitle(t).setMessage(m).setButtonListener(l).
   */
  public final AlertMessageDialog setButtonListener(DialogInterface.OnClickListener paramOnClickListener) {
    buttonListener = paramOnClickListener;
    return this;
  }
}
