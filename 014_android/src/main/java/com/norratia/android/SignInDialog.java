package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks the user to sign in, offering to sign in, create a profile, or dismiss with OK.
 */
public final class SignInDialog
  extends a.a.a.a.d
{
  NorratiaActivity activity;

  /**
   * Used by the system when it recreates this dialog; the activity is then the one it is shown on.
   */
  public SignInDialog()
  {
  }

  /**
   * The message is kept in the fragment's arguments, so a recreated dialog still shows it.
   */
  SignInDialog(NorratiaActivity paramNorratiaActivity, String paramString)
  {
    this.activity = paramNorratiaActivity;
    Bundle args = new Bundle();
    args.putString("message", paramString);
    setArguments(args);
  }

  @Override
  public final Dialog b()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(h());
    if (this.activity == null) this.activity = (NorratiaActivity) h();
    // Three buttons: negative dismisses, neutral opens sign-in, positive opens profile creation,
    // each pushed on the current tab.
    builder.setTitle(Norratia.getString("norratiaSignIn")).setMessage(g().getString("message")).setNegativeButton(Norratia.getString("norratiaOk"), null).setNeutralButton(Norratia.getString("norratiaSignIn"), new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        SignInDialog.this.activity.getTabFragmentManager().pushFragment(new SignInFragment());
      }
    }).setPositiveButton(Norratia.getString("norratiaCreateProfile"), new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        SignInDialog.this.activity.getTabFragmentManager().pushFragment(new CreateProfileFragment());
      }
    });
    return builder.create();
  }
}
