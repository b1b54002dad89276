package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

final class SignInPromptDialog
  extends a.a.a.a.d
{
  NorratiaActivity activity;
  /**
   * Replaced by the constructor argument, so an empty message applies only if that argument is
   * empty.
   */
  private String message = "";
  
  SignInPromptDialog(NorratiaActivity paramNorratiaActivity, String paramString)
  {
    this.activity = paramNorratiaActivity;
    this.message = paramString;
  }
  
  public final Dialog b()
  {
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(h());
    localBuilder.setTitle(Norratia.getString("norratiaSignIn")).setMessage(this.message).setNegativeButton(Norratia.getString("norratiaOk"), null).setNeutralButton(Norratia.getString("norratiaSignIn"), new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        SignInPromptDialog.this.activity.getTabFragmentManager().pushFragment(new SignInFragment());
      }
    }).setPositiveButton(Norratia.getString("norratiaCreateProfile"), new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        SignInPromptDialog.this.activity.getTabFragmentManager().pushFragment(new CreateProfileFragment());
      }
    });
    return localBuilder.create();
  }
}
