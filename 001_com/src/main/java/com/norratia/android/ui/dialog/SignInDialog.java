package com.norratia.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.norratia.android.Norratia;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.account.CreateProfileFragment;
import com.norratia.android.ui.account.SignInFragment;

/** A DialogFragment that shows an alert that prompts users to log in or sign up */
public final class SignInDialog extends a.a.a.a.KC_d {

  /**
   * The activity is held so the buttons can push account screens onto its tab fragment stack.
   */
  NorratiaActivity activity;

  /**
   * Used by the system when it recreates this dialog; the activity is then the one it is shown on.
   */
  public SignInDialog() {
  }

  /**
   * The message is kept in the fragment's arguments, so a recreated dialog still shows it.
   */
  public SignInDialog(NorratiaActivity activity, String message) {
    this.activity = activity;
    Bundle args = new Bundle();
    args.putString("message", message);
    setArguments(args);
  }

  @Override
  public Dialog b() {

    String title = Norratia.getString("norratiaSignIn");

    AlertDialog.Builder builder = new AlertDialog.Builder(h());
    if (activity == null) activity = (NorratiaActivity) h();
    // OK only closes the dialog. Sign In and Create Profile each push a new fragment into the
    // activity's tab stack.
    builder.setTitle(title).setMessage(g().getString("message")).setNegativeButton(Norratia.getString("norratiaOk"), null)
        .setNeutralButton(Norratia.getString("norratiaSignIn"), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            activity.getTabFragmentManager().pushToCurrentTab(new SignInFragment());

          };

        }).setPositiveButton(Norratia.getString("norratiaCreateProfile"), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            activity.getTabFragmentManager().pushToCurrentTab(new CreateProfileFragment());

          }
        });

    return builder.create();
  }

}
