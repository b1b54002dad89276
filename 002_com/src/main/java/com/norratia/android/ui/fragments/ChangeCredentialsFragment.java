package com.norratia.android.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import sdk.shared.base.app.BaseFragment;
import sdk.shared.base.util.SdkUtils;
import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.ui.task.CredentialChangeTask;
import com.norratia.android.ui.dialog.AlertMessageDialog;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.util.TextFormatter;

/**
 * Form for changing the email or password. It asks for the current password plus the new value
 * twice, then runs the change task.
 */
public final class ChangeCredentialsFragment extends BaseFragment
  implements CredentialChangeTask.CredentialChangeCallback
{
  private View rootView;
  private EditText currentPasswordEdit;
  private EditText newCredEdit;
  private EditText newCredAgainEdit;
  private Button changeCredButton;
  private CredentialChangeTask credTask;
  /**
   * Defaults to EMAIL when the no-argument constructor is used, for example when the fragment is
   * recreated.
   */
  CredentialChangeTask.CredentialType credType = CredentialChangeTask.CredentialType.EMAIL;

  public ChangeCredentialsFragment(CredentialChangeTask.CredentialType paramCredentialType)
  {
    credType = paramCredentialType;
  }

  public ChangeCredentialsFragment()
  {
  }

  @Override
  public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    rootView = paramLayoutInflater.inflate(SdkUtils.getResourceId("layout", "z_norratia_fragment_change_creds"), paramViewGroup, false);
    currentPasswordEdit = ((EditText)rootView.findViewById(SdkUtils.getResourceId("id", "currentPasswordEditText")));
    newCredEdit = ((EditText)rootView.findViewById(SdkUtils.getResourceId("id", "newCredEditText")));
    newCredAgainEdit = ((EditText)rootView.findViewById(SdkUtils.getResourceId("id", "newCredAgainEditText")));
    changeCredButton = ((Button)rootView.findViewById(SdkUtils.getResourceId("id", "changeCredButton")));
    String str1 = "";
    String str2 = "";
    int i = -1;
    String str3 = "";
    switch (credType) {
    case EMAIL:
      str1 = SdkUtils.getString("norratiaNewEmail");
      str2 = SdkUtils.getString("norratiaNewEmailAgain");
      // 33 is text plus email-address variation. 129 below is text plus password variation, so
      // input is masked.
      i = 33;
      str3 = SdkUtils.getString("norratiaChangeEmail");
      break;
    case PASSWORD:
      str1 = SdkUtils.getString("norratiaNewPassword");
      str2 = SdkUtils.getString("norratiaNewPasswordAgain");
      i = 129;
      str3 = SdkUtils.getString("norratiaChangePassword");
    }

    newCredEdit.setHint(str1);
    newCredEdit.setInputType(i);
    newCredAgainEdit.setHint(str2);
    newCredAgainEdit.setInputType(i);
    changeCredButton.setText(str3);
    // The "done" action on the last field submits the form
    newCredAgainEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public final boolean onEditorAction(TextView paramAnonymousTextView, int paramAnonymousInt, KeyEvent paramAnonymousKeyEvent) {
        // 6 is IME_ACTION_DONE. Every editor action is reported as handled, including non-done
        // ones.
        if (paramAnonymousInt == 6) {
          submit();
        }
        return true;
      }
    });
    changeCredButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View paramAnonymousView) {
        submit();
      }
    });
    return rootView;
  }

  @Override
  public final void onDestroyView()
  {
    super.onDestroyView();
    if (credTask != null)
      credTask.cancel(true);
  }

  /**
   * Checks every field before returning, so all errors show at once. The network check and task
   * start only run when all checks pass.
   */
  public final void submit()
  {
    String curPassword = currentPasswordEdit.getText().toString();
    String newCredStr = newCredEdit.getText().toString();
    String newCredAgainStr = newCredAgainEdit.getText().toString();

    boolean valid = true;
    if (curPassword.length() == 0) {
      currentPasswordEdit.setError(SdkUtils.getString("norratiaPasswordEnter"));
      valid = false;
    }
    if (newCredStr.length() == 0) {
      switch (credType) {
      case EMAIL:
        newCredEdit.setError(SdkUtils.getString("norratiaEmailEnter"));
        break;
      case PASSWORD:
        newCredEdit.setError(SdkUtils.getString("norratiaPasswordEnter"));
      }

      valid = false;
    }
    if (newCredAgainStr.length() == 0) {
      switch (credType) {
      case EMAIL:
        newCredAgainEdit.setError(SdkUtils.getString("norratiaEmailEnter"));
        break;
      case PASSWORD:
        newCredAgainEdit.setError(SdkUtils.getString("norratiaPasswordEnter"));
      }

      valid = false;
    }
    // An empty email fails this pattern too, so its "enter" error gets replaced by "invalid".
    if ((credType == CredentialChangeTask.CredentialType.EMAIL) && (!Patterns.EMAIL_ADDRESS.matcher(newCredStr).matches())) {
      newCredEdit.setError(SdkUtils.getString("norratiaEmailInvalid"));
      valid = false;
    }
    // The mismatch error on the second field overrides its empty-field error when only one field
    // is filled.
    if (!newCredStr.equals(newCredAgainStr)) {
      String error = "";
      switch (credType) {
      case EMAIL:
        error = SdkUtils.getString("norratiaNewEmailsDoNotMatch");
        break;
      case PASSWORD:
        error = SdkUtils.getString("norratiaNewPasswordsDoNotMatch");
      }

      newCredAgainEdit.setError(error);
      valid = false;
    }

    if (!valid)
      return;

    // The offline dialog is shown before any task is created, so no request starts without a
    // network.
    if (!SdkUtils.isNetworkAvailable())
    {
      new NoInternetDialog().show(getHostActivity().getFragmentManager(), null);
      return;
    }
    // Only one change request runs at a time. A resubmit cancels the previous one.
    if (credTask != null)
      credTask.cancel(true);
    credTask = new CredentialChangeTask(this, credType);
    // The task gets the current password first, then the new value. The repeat field is only used
    // for checking here.
    credTask.execute(new String[] { curPassword, newCredStr });
  }

  public final void clearFields()
  {
    currentPasswordEdit.setText("");
    newCredEdit.setText("");
    newCredAgainEdit.setText("");
    InputMethodManager imm = (InputMethodManager)getHostActivity().getSystemService("input_method");
    // The keyboard is hidden after the fields are cleared, which happens when OK is pressed on the
    // success dialog.
    imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
  }

  @Override
  public final void showSuccessDialog()
  {
    new SuccessDialog().show(getHostActivity().getFragmentManager(), null);
  }

  @Override
  public final void onCredentialError(CredentialChangeTask paramCredentialChangeTask, StatusModel statusModel)
  {
    Norratia.Logger.verbose("Something when wrong when changing credential " + paramCredentialChangeTask.credType);
    if (statusModel != null) {
      Norratia.Logger.verbose("    status_code: " + statusModel.status_code);
      Norratia.Logger.verbose("    status_reason: " + statusModel.status_reason);
    }
    // The title names which credential failed. The type is taken from the task, not from this
    // fragment's field.
    String back = paramCredentialChangeTask.credType == CredentialChangeTask.CredentialType.EMAIL ? SdkUtils.getString("norratiaCouldntChangeEmail") : SdkUtils.getString("norratiaCouldntChangePassword");
    // A null status is treated as a connection problem. A status with no formatted message falls
    // back to "try again later".
    String message = SdkUtils.getString("norratiaCheckInternetConnection");
    if (statusModel != null) {
      message = TextFormatter.getErrorMessage(statusModel);
      if (message == null) {
        message = SdkUtils.getString("norratiaTryAgainLater");
      }
    }
    new AlertMessageDialog().setTitle2(back).setMessage2(message).show(getHostActivity().getSupportFragmentManager(), null);
  }

  /**
   * Inner dialog that reads credType from the enclosing fragment. Its OK button clears the form.
   */
  final class SuccessDialog extends DialogFragment {
    private SuccessDialog() {
    }

    public final Dialog onCreateDialog(Bundle savedInstanceState) {
      String message = "";
      String title = SdkUtils.getString("norratiaSuccess");
      switch (credType) {
      case EMAIL:
        message = SdkUtils.getString("norratiaSuccessfullyChangedEmail");
        break;
      case PASSWORD:
        message = SdkUtils.getString("norratiaSuccessfullyChangedPassword");
      }

      return new AlertDialog.Builder(getActivity()).setNeutralButton(SdkUtils.getString("norratiaOk"), new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
          ChangeCredentialsFragment.this.clearFields();
        }
      }).setTitle(title).setMessage(message).create();
    }
  }
}
