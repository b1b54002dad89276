package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public final class SignInPromptDialog
  extends a.a.a.a.d
{
  NorratiaActivity activity;

  /**
   * Used by the system when it recreates this dialog; the activity is then the one it is shown on.
   */
  public SignInPromptDialog()
  {
  }

  /**
   * The message is kept in the fragment's arguments, so a recreated dialog still shows it.
   */
  SignInPromptDialog(NorratiaActivity paramNorratiaActivity, String paramString)
  {
    this.activity = paramNorratiaActivity;
    Bundle args = new Bundle();
    args.putString("message", paramString);
    setArguments(args);
  }
  
  public final Dialog b()
  {
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(h());
    if (this.activity == null) this.activity = (NorratiaActivity) h();
    localBuilder.setTitle(Norratia.getString("norratiaSignIn")).setMessage(g().getString("message")).setNegativeButton(Norratia.getString("norratiaOk"), null).setNeutralButton(Norratia.getString("norratiaSignIn"), new DialogInterface.OnClickListener()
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
