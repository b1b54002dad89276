/*
 * A form for changing either the account email or the password, with the credential type taken
 * from the fragment arguments. onCreateView sets the hints, input types and button text for that
 * type. submit checks the three fields locally, then, with a network, starts a
 * CredentialsUpdateTask with the current password and the new value. The task reports back through
 * showSuccessDialog, whose dialog clears the form on OK, or through onCredentialsUpdateFailed,
 * which shows a MessageDialog built from the returned status. updateTask holds the one request in
 * flight; a new submit or the view going away cancels it.
 */
package com.norratia.android.ui.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.Status;
import com.norratia.android.ui.dialog.MessageDialog;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.tasks.CredentialsUpdateTask;
import com.norratia.android.ui.tasks.CredentialsUpdateTask.CredentialType;
import com.norratia.android.ui.tasks.CredentialsUpdateTask.CredentialsUpdateListener;
import com.norratia.android.ui.status.UiFormatter;
import app.util.NorratiaUtils;

/** Allows the user to change his/her password or email address */
public final class ChangeCredentialsFragment extends Fragment implements CredentialsUpdateListener {

  /**
   * Kept after onCreateView so clearFields can take the window token from it when hiding the
   * keyboard.
   */
  private View rootView;

  private EditText currentPasswordField;
  private EditText newCredField;
  private EditText newCredAgainField;
  private Button changeCredButton;

  /**
   * Holds only the latest request; submit and onDestroyView cancel it before it is replaced or
   * left behind.
   */
  private CredentialsUpdateTask updateTask;

  /**
   * Defaults to EMAIL when the no-argument constructor is used. The other constructor also keeps it
   * in the arguments, from which onCreateView takes it back when the system re-creates the fragment.
   */
  CredentialsUpdateTask.CredentialType credentialType = CredentialType.EMAIL;

  /**
   * The system uses this one when it re-creates the fragment, so the type is then read back from
   * the arguments.
   */
  public ChangeCredentialsFragment() {
  }

  /**
   * Stores the type under "credentialType", the same key that onCreateView and SuccessDialog read.
   */
  public ChangeCredentialsFragment(CredentialType credentialType) {
    this.credentialType = credentialType;
    Bundle args = new Bundle();
    args.putSerializable("credentialType", credentialType);
    setArguments(args);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // The arguments win over the field; with no arguments at all, the EMAIL default stays.
    if (getArguments() != null) {
      credentialType = (CredentialType) getArguments().getSerializable("credentialType");
    }
    rootView = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_change_creds"), container, false);

    currentPasswordField = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "currentPasswordEditText"));
    newCredField = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "newCredEditText"));
    newCredAgainField = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "newCredAgainEditText"));
    changeCredButton = (Button) rootView.findViewById(NorratiaUtils.getResourceId("id", "changeCredButton"));

    String newCredHint = "";
    String newCredAgainHint = "";
    // With a type that is neither EMAIL nor PASSWORD, the default branch leaves the hints and
    // button text empty and this -1 as the input type.
    int newCredInputType = -1;
    String changeButtonText = "";

    switch (this.credentialType) {
    case EMAIL:
      newCredHint = NorratiaUtils.getString("norratiaNewEmail");
      newCredAgainHint = NorratiaUtils.getString("norratiaNewEmailAgain");
      // The email variation combined with the text class gives an email keyboard, while the
      // password variation below masks the typed text.
      newCredInputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
      changeButtonText = NorratiaUtils.getString("norratiaChangeEmail");
      break;
    case PASSWORD:
      newCredHint = NorratiaUtils.getString("norratiaNewPassword");
      newCredAgainHint = NorratiaUtils.getString("norratiaNewPasswordAgain");
      newCredInputType = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
      changeButtonText = NorratiaUtils.getString("norratiaChangePassword");
      break;
    default:
      break;
    }

    newCredField.setHint(newCredHint);
    newCredField.setInputType(newCredInputType);

    newCredAgainField.setHint(newCredAgainHint);
    // The confirmation field gets the same input type, so a password is masked in both fields.
    newCredAgainField.setInputType(newCredInputType);

    changeCredButton.setText(changeButtonText);

    // Pressing the keyboard's done action submits the form; returning true marks every editor
    // action on this field as handled, including the ones that do nothing.
    newCredAgainField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          submit();
        }
        return true;
      }
    });

    changeCredButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        submit();
      }

    });

    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cancels the request still running, if any, once the form's views are gone.
    if (updateTask != null) {
      updateTask.cancel(true);
    }
  }

  /**
   * Every check runs before the early return, so each bad field shows its error at the same time
   * rather than one per tap.
   */
  public void submit() {
    String currentPassword = currentPasswordField.getText().toString();
    String newCred = newCredField.getText().toString();
    String newCredAgain = newCredAgainField.getText().toString();

    boolean data_ok = true;

    // The current password is only checked for being non-empty; its correctness is left to the
    // update request.
    if (currentPassword.length() == 0) {
      currentPasswordField.setError(NorratiaUtils.getString("norratiaPasswordEnter"));
      data_ok = false;
    }

    if (newCred.length() == 0) {
      switch (this.credentialType) {
      case EMAIL:
        newCredField.setError(NorratiaUtils.getString("norratiaEmailEnter"));
        break;
      case PASSWORD:
        newCredField.setError(NorratiaUtils.getString("norratiaPasswordEnter"));
        break;
      default:
        break;
      }
      data_ok = false;
    }

    if (newCredAgain.length() == 0) {
      switch (this.credentialType) {
      case EMAIL:
        newCredAgainField.setError(NorratiaUtils.getString("norratiaEmailEnter"));
        break;
      case PASSWORD:
        newCredAgainField.setError(NorratiaUtils.getString("norratiaPasswordEnter"));
        break;
      default:
        break;
      }
      data_ok = false;
    }

    // This runs after the emptiness check, so an empty email first gets the enter-email error and
    // then has it replaced here, because an empty string cannot match the address pattern.
    if (this.credentialType == CredentialType.EMAIL &&
      !android.util.Patterns.EMAIL_ADDRESS.matcher(newCred).matches()) {
      newCredField.setError(NorratiaUtils.getString("norratiaEmailInvalid"));
      data_ok = false;
    }

    // Two empty fields are equal and get no mismatch error. New "x" with an empty confirmation
    // first gets the enter error on the confirmation field, then this mismatch error overwrites
    // it.
    if (!newCred.equals(newCredAgain)) {
      String errorString = "";
      switch (this.credentialType) {
        case EMAIL:
          errorString = NorratiaUtils.getString("norratiaNewEmailsDoNotMatch");
          break;
        case PASSWORD:
          errorString = NorratiaUtils.getString("norratiaNewPasswordsDoNotMatch");
          break;
        default:
          break;
      }
      newCredAgainField.setError(errorString);
      data_ok = false;
    }

    if (data_ok == false) {
      return;
    }

    // Any earlier request is cancelled before the new one starts. The arguments go in the order
    // current password, new value.
    if (NorratiaUtils.isNetworkAvailable()) {
      if (updateTask != null) {
        updateTask.cancel(true);
      }
      updateTask = new CredentialsUpdateTask(this, this.credentialType);
      updateTask.execute(currentPassword, newCred);
    } else {
      // The platform fragment manager is used here because NoInternetDialog extends the platform
      // DialogFragment.
      new NoInternetDialog().show(getActivity().getFragmentManager(), null);
    }

  }

  /** Clear all of the fields and hide the keyboard */
  public void clearFields() {
    // Called from the success dialog's OK button so the form starts empty after a change.
    currentPasswordField.setText("");
    newCredField.setText("");
    newCredAgainField.setText("");
    InputMethodManager inputManager = (InputMethodManager) getActivity()
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
  }

  /** Show a dialog alerting the user to the fact that the update was successful */
  @Override
  public void showSuccessDialog() {
    // Passing this fragment lets the dialog call clearFields on it.
    SuccessDialog dialog = new SuccessDialog(this);
    dialog.show(getActivity().getFragmentManager(), null);
  }

  /**
   * Keeps the credential type in its arguments, and the fragment that made it to call clearFields
   * on; one that the system re-creates has no owner.
   */
  public static final class SuccessDialog extends DialogFragment {
    /**
     * Null when the system re-creates the dialog through the empty constructor, so OK then only
     * closes it.
     */
    private ChangeCredentialsFragment owner;

    public SuccessDialog() {
    }

    /**
     * Copies the owner's credential type into the arguments so that the message survives
     * re-creation.
     */
    private SuccessDialog(ChangeCredentialsFragment owner) {
      this.owner = owner;
      Bundle args = new Bundle();
      args.putSerializable("credentialType", owner.credentialType);
      setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

      String title = NorratiaUtils.getString("norratiaSuccess");
      String message = "";

      // The message follows the credential type the dialog was shown for.
      switch ((CredentialType) getArguments().getSerializable("credentialType")) {
      case EMAIL:
        message = NorratiaUtils.getString("norratiaSuccessfullyChangedEmail");
        break;
      case PASSWORD:
        message = NorratiaUtils.getString("norratiaSuccessfullyChangedPassword");
        break;
      default:
        break;
      }

      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
      alertDialogBuilder.setNeutralButton(NorratiaUtils.getString("norratiaOk"), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Only a dialog made by showSuccessDialog can clear the form.
          if (owner != null) {
            owner.clearFields();
          }
        }

      }).setTitle(title).setMessage(message);

      return alertDialogBuilder.create();
    }
  }

  @Override
  public void onCredentialsUpdateFailed(CredentialsUpdateTask updateTask, Status status) {
        Norratia.Logger.verbose("Something when wrong when changing credential " + updateTask.credentialType);
    if (status != null) {
            Norratia.Logger.verbose("    status_code: " + status.status_code);
            Norratia.Logger.verbose("    status_reason: " + status.status_reason);
    }
    String title;
    String message = NorratiaUtils.getString("norratiaCheckInternetConnection");
    if (updateTask.credentialType == CredentialType.EMAIL) {
      title = NorratiaUtils.getString("norratiaCouldntChangeEmail");
    } else {
      title = NorratiaUtils.getString("norratiaCouldntChangePassword");
    }
    if (status != null) {
      message = UiFormatter.getStatusMessage(status);
      if (message == null) {
        message = NorratiaUtils.getString("norratiaTryAgainLater");
      }
    }
    // The support fragment manager is needed here because MessageDialog extends the support
    // DialogFragment.
    new MessageDialog().setTitle(title).setMessage(message).show(getActivity().getSupportFragmentManager(), null);
  }
}
