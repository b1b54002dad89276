package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Asks the user to sign in, offering to sign in, create a profile, or dismiss with OK.
 */
final class SignInDialog
  extends a.a.a.a.d
{
  NorratiaActivity activity;
  private String message = "";

  SignInDialog(NorratiaActivity paramNorratiaActivity, String paramString)
  {
    this.activity = paramNorratiaActivity;
    this.message = paramString;
  }

  @Override
  public final Dialog b()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(h());
    // Three buttons: negative dismisses, neutral opens sign-in, positive opens profile creation,
    // each pushed on the current tab.
    builder.setTitle(Norratia.getString("norratiaSignIn")).setMessage(this.message).setNegativeButton(Norratia.getString("norratiaOk"), null).setNeutralButton(Norratia.getString("norratiaSignIn"), new DialogInterface.OnClickListener()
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
