/*
 * Form for changing either the account email or the password, as chosen by credType, which also
 * picks the hints, input type and button label. submit validates the three fields, checks the
 * network, then runs a CredentialsUpdateTask with the current password and the new value. The task
 * calls back into this fragment through the listener methods. Success shows SuccessDialog, whose
 * OK button clears the form. Failure shows an AlertMessageDialog with a message built from the
 * returned status. At most one task is kept, and leaving the view cancels it.
 */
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.sdk.common.ui.BaseFragment;
import app.util.NorratiaUtils;
import com.norratia.android.Norratia;
import com.norratia.android.server.model.Status;
import com.norratia.android.ui.tasks.CredentialsUpdateTask;
import com.norratia.android.ui.dialog.AlertMessageDialog;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.util.TextFormatter;

public final class ChangeCredentialsFragment extends BaseFragment
  implements CredentialsUpdateTask.CredentialsUpdateListener
{
  private View rootView;
  private EditText currentPasswordEdit;
  private EditText newCredEdit;
  private EditText newCredAgainEdit;
  private Button changeCredButton;
  /**
   * The running update request, if any. It is cancelled before being replaced, so an older request
   * cannot report after a newer one has started.
   */
  private CredentialsUpdateTask credTask;
  /**
   * Defaults to EMAIL when the no-argument constructor is used. The other constructor also keeps it
   * in the arguments, from which onCreateView takes it back when the fragment is recreated.
   */
  CredentialsUpdateTask.CredentialType credType = CredentialsUpdateTask.CredentialType.EMAIL;

  public ChangeCredentialsFragment(CredentialsUpdateTask.CredentialType paramCredentialType)
  {
    credType = paramCredentialType;
    Bundle args = new Bundle();
    args.putSerializable("credType", paramCredentialType);
    setArguments(args);
  }

  public ChangeCredentialsFragment()
  {
  }

  @Override
  public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    if (getArguments() != null)
      credType = (CredentialsUpdateTask.CredentialType)getArguments().getSerializable("credType");
    rootView = paramLayoutInflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_change_creds"), paramViewGroup, false);
    currentPasswordEdit = ((EditText)rootView.findViewById(NorratiaUtils.getResourceId("id", "currentPasswordEditText")));
    newCredEdit = ((EditText)rootView.findViewById(NorratiaUtils.getResourceId("id", "newCredEditText")));
    newCredAgainEdit = ((EditText)rootView.findViewById(NorratiaUtils.getResourceId("id", "newCredAgainEditText")));
    changeCredButton = ((Button)rootView.findViewById(NorratiaUtils.getResourceId("id", "changeCredButton")));
    String str1 = "";
    String str2 = "";
    int i = -1;
    String str3 = "";
    // Each branch sets the first field's hint, the confirmation hint, an input type code and the
    // button label. Both new-value fields share the same input type.
    switch (credType) {
    case EMAIL:
      str1 = NorratiaUtils.getString("norratiaNewEmail");
      str2 = NorratiaUtils.getString("norratiaNewEmailAgain");
      i = 33;
      str3 = NorratiaUtils.getString("norratiaChangeEmail");
      break;
    case PASSWORD:
      str1 = NorratiaUtils.getString("norratiaNewPassword");
      str2 = NorratiaUtils.getString("norratiaNewPasswordAgain");
      i = 129;
      str3 = NorratiaUtils.getString("norratiaChangePassword");
    }

    newCredEdit.setHint(str1);
    newCredEdit.setInputType(i);
    newCredAgainEdit.setHint(str2);
    newCredAgainEdit.setInputType(i);
    changeCredButton.setText(str3);
    // The "done" action on the last field submits the form
    newCredAgainEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public final boolean onEditorAction(TextView paramAnonymousTextView, int paramAnonymousInt, KeyEvent paramAnonymousKeyEvent) {
        // Every editor action is reported as handled, including non-done
        // ones.
        if (paramAnonymousInt == EditorInfo.IME_ACTION_DONE) {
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
    // Cancelling here keeps a pending request from reporting back after the fragment's views are
    // gone.
    if (credTask != null)
      credTask.cancel(true);
  }

  /**
   * Every check runs, with no early return, so several fields can be marked in one pass. For
   * example, an empty current password plus differing new values marks both currentPasswordEdit
   * and newCredAgainEdit before the method returns.
   */
  public final void submit()
  {
    String curPassword = currentPasswordEdit.getText().toString();
    String newCredStr = newCredEdit.getText().toString();
    String newCredAgainStr = newCredAgainEdit.getText().toString();

    boolean valid = true;
    if (curPassword.length() == 0) {
      currentPasswordEdit.setError(NorratiaUtils.getString("norratiaPasswordEnter"));
      valid = false;
    }
    if (newCredStr.length() == 0) {
      switch (credType) {
      case EMAIL:
        newCredEdit.setError(NorratiaUtils.getString("norratiaEmailEnter"));
        break;
      case PASSWORD:
        newCredEdit.setError(NorratiaUtils.getString("norratiaPasswordEnter"));
      }

      valid = false;
    }
    if (newCredAgainStr.length() == 0) {
      switch (credType) {
      case EMAIL:
        newCredAgainEdit.setError(NorratiaUtils.getString("norratiaEmailEnter"));
        break;
      case PASSWORD:
        newCredAgainEdit.setError(NorratiaUtils.getString("norratiaPasswordEnter"));
      }

      valid = false;
    }
    // The pattern is also checked on an empty field, so an empty new email ends up showing this
    // invalid-email error in place of the empty-field one set above.
    if ((credType == CredentialsUpdateTask.CredentialType.EMAIL) && (!Patterns.EMAIL_ADDRESS.matcher(newCredStr).matches())) {
      newCredEdit.setError(NorratiaUtils.getString("norratiaEmailInvalid"));
      valid = false;
    }
    if (!newCredStr.equals(newCredAgainStr)) {
      String error = "";
      switch (credType) {
      case EMAIL:
        error = NorratiaUtils.getString("norratiaNewEmailsDoNotMatch");
        break;
      case PASSWORD:
        error = NorratiaUtils.getString("norratiaNewPasswordsDoNotMatch");
      }

      newCredAgainEdit.setError(error);
      valid = false;
    }

    if (!valid)
      return;

    // The network is checked only after the fields pass, so input errors still show while offline.
    if (!NorratiaUtils.isNetworkAvailable())
    {
      new NoInternetDialog().show(getHostActivity().getFragmentManager(), null);
      return;
    }
    if (credTask != null)
      credTask.cancel(true);
    credTask = new CredentialsUpdateTask(this, credType);
    // The current password goes first, then the new value; the confirmation copy is not sent.
    credTask.execute(new String[] { curPassword, newCredStr });
  }

  /**
   * Called from SuccessDialog's OK button after a successful change. It also hides the soft
   * keyboard for this fragment's window.
   */
  public final void clearFields()
  {
    currentPasswordEdit.setText("");
    newCredEdit.setText("");
    newCredAgainEdit.setText("");
    InputMethodManager imm = (InputMethodManager)getHostActivity().getSystemService("input_method");
    imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
  }

  @Override
  public final void showSuccessDialog()
  {
    // Passes this fragment as owner so that the dialog's OK button can clear the form.
    new SuccessDialog(this).show(getHostActivity().getFragmentManager(), null);
  }

  @Override
  public final void onCredentialsUpdateFailed(CredentialsUpdateTask paramCredentialChangeTask, Status statusModel)
  {
    // Status details are logged only when the task supplied a status.
    Norratia.Logger.verbose("Something when wrong when changing credential " + paramCredentialChangeTask.credentialType);
    if (statusModel != null) {
      Norratia.Logger.verbose("    status_code: " + statusModel.status_code);
      Norratia.Logger.verbose("    status_reason: " + statusModel.status_reason);
    }
    // The message falls back in steps. With no status it is the check-connection text. With a
    // status it is TextFormatter's message, or the try-again-later text when that is null. For
    // example, a null status on a PASSWORD change gives the couldn't-change-password title with
    // the check-connection message.
    String back = paramCredentialChangeTask.credentialType == CredentialsUpdateTask.CredentialType.EMAIL ? NorratiaUtils.getString("norratiaCouldntChangeEmail") : NorratiaUtils.getString("norratiaCouldntChangePassword");
    String message = NorratiaUtils.getString("norratiaCheckInternetConnection");
    if (statusModel != null) {
      message = TextFormatter.getErrorMessage(statusModel);
      if (message == null) {
        message = NorratiaUtils.getString("norratiaTryAgainLater");
      }
    }
    new AlertMessageDialog().setTitle(back).setMessage(message).show(getHostActivity().getSupportFragmentManager(), null);
  }

  /**
   * Keeps credType in its arguments. Its OK button clears the owner's form; one that the system
   * re-creates has no owner.
   */
  public static final class SuccessDialog extends DialogFragment {
    private ChangeCredentialsFragment owner;

    public SuccessDialog() {
    }

    /**
     * This constructor is private, so only the form creates a dialog that has an owner.
     */
    private SuccessDialog(ChangeCredentialsFragment owner) {
      this.owner = owner;
      Bundle args = new Bundle();
      args.putSerializable("credType", owner.credType);
      setArguments(args);
    }

    public final Dialog onCreateDialog(Bundle savedInstanceState) {
      String message = "";
      String title = NorratiaUtils.getString("norratiaSuccess");
      // The type is read from the arguments rather than from the owner, so a recreated dialog
      // still shows the matching message.
      switch ((CredentialsUpdateTask.CredentialType)getArguments().getSerializable("credType")) {
      case EMAIL:
        message = NorratiaUtils.getString("norratiaSuccessfullyChangedEmail");
        break;
      case PASSWORD:
        message = NorratiaUtils.getString("norratiaSuccessfullyChangedPassword");
      }

      return new AlertDialog.Builder(getActivity()).setNeutralButton(NorratiaUtils.getString("norratiaOk"), new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
          if (owner != null)
            owner.clearFields();
        }
      }).setTitle(title).setMessage(message).create();
    }
  }
}
