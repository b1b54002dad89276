package com.norratia.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import sdk.shared.base.app.BaseDialog;
import app.util.NorratiaUtils;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.fragments.CreateProfileFragment;
import com.norratia.android.ui.fragments.SignInFragment;

/**
 * Prompt offering sign-in or profile creation. The activity passed in supplies the tab fragment
 * manager both buttons use; the message is kept in the fragment's arguments, so a dialog the
 * system recreates still shows it.
 */
public final class SignInDialog extends BaseDialog
{
  NorratiaActivity activity = null;

  public SignInDialog()
  {
  }

  public SignInDialog(NorratiaActivity activity, String msg)
  {
    this.activity = activity;
    Bundle args = new Bundle();
    args.putString("message", msg);
    setArguments(args);
  }

  @Override
  public final Dialog createDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
    if (activity == null) activity = (NorratiaActivity) getHostActivity();
    // Three buttons: negative OK just closes, neutral opens sign-in, positive opens profile
    // creation.
    builder.setTitle(NorratiaUtils.getString("norratiaSignIn")).setMessage(getArguments().getString("message")).setNegativeButton(NorratiaUtils.getString("norratiaOk"), null).setNeutralButton(NorratiaUtils.getString("norratiaSignIn"), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
    	activity.getTabFragmentManager().pushToCurrentTab(new SignInFragment());
      }
    }).setPositiveButton(NorratiaUtils.getString("norratiaCreateProfile"), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
    	activity.getTabFragmentManager().pushToCurrentTab(new CreateProfileFragment());
      }
    });
    return builder.create();
  }
}
