/*
 * Runs a sign-up form with username, password and email fields, checking each field locally when
 * it loses focus and, for username and email, asking the server through a ValidationTask when a
 * network is present. Submitting, by button or by the keyboard's Done action on the email field,
 * re-checks all three fields, disables the form and asks the user to confirm the email in a
 * dialog. Confirming starts a ProfileTask behind a progress overlay on the parent container. The
 * task calls back into onProfileCreated, which stores the account in shared preferences and
 * navigates back, or into onProfileError, which shows an alert.
 */
package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.util.NorratiaUtils;
import com.norratia.android.Norratia;
import com.norratia.android.server.api.TabFragmentManager;
import com.norratia.android.server.model.Status;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.request.FieldType;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.tasks.ProfileTask;
import com.norratia.android.ui.tasks.ValidationTask;
import com.norratia.android.ui.dialog.AlertMessageDialog;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.util.TextFormatter;

/**
 * The fragment receives callbacks from both validation and profile-creation tasks, and it holds
 * each running task in a field so the task can be cancelled.
 */
@SuppressLint("ClickableViewAccessibility")
public final class CreateProfileFragment extends Fragment
        implements ValidationTask.Listener, ProfileTask.Listener {

    private View rootView;

    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText emailEditText;
    private Button createProfileButton;

    /**
     * A new request for the same field cancels the task held here, and onDestroyView cancels the
     * task as well, so a stale reply cannot set errors on a torn-down view.
     */
    private ValidationTask usernameValidationTask = null;
    private ValidationTask passwordValidationTask = null;
    private ValidationTask emailValidationTask = null;
    private ProfileTask profileTask = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_create_profile"),
                container, false);

        TextView privacyTextView = (TextView) rootView.findViewById(NorratiaUtils.getResourceId("id", "privacyAndTerms"));

        // Both link phrases must occur inside the blurb, because each span covers the first
        // occurrence found by indexOf, from its start to start plus the phrase length.
        String agreementBlurb = NorratiaUtils.getString("norratiaAgreementBlurb");
        String privacyPolicy = NorratiaUtils.getString("norratiaPrivacyPolicy");
        String termsOfService = NorratiaUtils.getString("norratiaTermsOfService");

        int privacyPolicyStartIndex = agreementBlurb.indexOf(privacyPolicy);
        int termsOfServiceStartIndex = agreementBlurb.indexOf(termsOfService);

        ClickableSpan privacyPolicyClickable = new URLSpan(
                "https://www.vendor.example/app/v2/legal/privacy/");

        ClickableSpan termsOfServiceClickable = new URLSpan(
                "https://www.vendor.example/app/v2/legal/tos/");

        SpannableStringBuilder agreementBlurbSpannable = new SpannableStringBuilder(agreementBlurb);
        agreementBlurbSpannable.setSpan(privacyPolicyClickable, privacyPolicyStartIndex,
                privacyPolicyStartIndex + privacyPolicy.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        agreementBlurbSpannable.setSpan(termsOfServiceClickable, termsOfServiceStartIndex,
                termsOfServiceStartIndex + termsOfService.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        privacyTextView.setText(agreementBlurbSpannable, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod the URL spans would be drawn but taps on them would not open
        // anything.
        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        usernameEditText = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "username"));
        usernameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The server check runs only when the field loses focus and the local length check
                // passes, so the request uses the finished value.
                if (!hasFocus) {
                    String username = usernameEditText.getText().toString();
                    if (isUsernameValid(username) && NorratiaUtils.isNetworkAvailable()) {
                        usernameEditText.setError(null);

                        if (NorratiaUtils.isNetworkAvailable()) {
                            if (usernameValidationTask != null) {
                                usernameValidationTask.cancel(true);
                            }

                            usernameValidationTask = new ValidationTask(CreateProfileFragment.this,
                                    FieldType.USERNAME);
                            usernameValidationTask.execute(username);
                        }
                    }
                }
            }
        });

        passwordEditText = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "password"));
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String password = passwordEditText.getText().toString();
                    // The password gets only the local length check; its result is ignored here,
                    // and the call matters only because it sets or clears the field's error.
                    isPasswordValid(password);
                }
            }
        });

        emailEditText = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "email"));
        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String email = emailEditText.getText().toString();
                    // An empty email passes isEmailValid, so leaving the field blank still sends
                    // an empty string for server validation.
                    if (isEmailValid(email) && NorratiaUtils.isNetworkAvailable()) {
                        if (emailValidationTask != null) {
                            emailValidationTask.cancel(true);
                        }

                        emailValidationTask = new ValidationTask(CreateProfileFragment.this, FieldType.EMAIL);
                        emailValidationTask.execute(email);
                    }
                }
            }
        });

        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int id, KeyEvent event) {
                // Only the email check gates submission here, but submitProfile re-checks all
                // three fields anyway; returning true consumes every editor action, including
                // actions other than Done.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    String username = usernameEditText.getText().toString();
                    String password = passwordEditText.getText().toString();
                    String email = emailEditText.getText().toString();
                    if (isEmailValid(email)) {
                        submitProfile(username, password, email);
                    }
                }

                return true;
            }
        });

        createProfileButton = (Button) rootView.findViewById(NorratiaUtils.getResourceId("id", "createProfile"));
        createProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameEditText.getText().toString();
                String password = passwordEditText.getText().toString();
                String email = emailEditText.getText().toString();
                submitProfile(username, password, email);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The password validation field is not cancelled here; username, email and profile tasks
        // are.
        if (usernameValidationTask != null) {
            usernameValidationTask.cancel(true);
        }

        if (emailValidationTask != null) {
            emailValidationTask.cancel(true);
        }

        if (profileTask != null) {
            profileTask.cancel(true);
        }
    }

    /**
     * Check if the username is valid.
     */
    boolean isUsernameValid(String username) {
        // An empty username passes this check so that focus changes on a blank field show no
        // error; submitProfile reports emptiness separately. Accepted lengths are 5 to 15, for
        // example 4 fails the minimum and 16 fails the maximum.
        if (username.length() < 5 && username.length() > 0) {
            usernameEditText.setError(
                    NorratiaUtils.getString("norratiaUsernameMinCharacters"));
            return false;
        }

        if (username.length() >= 16) {
            usernameEditText.setError(
                    NorratiaUtils.getString("norratiaUsernameMaxCharacters"));
            return false;
        }

        usernameEditText.setError(null);
        return true;
    }

    /**
     * Check if the password is valid.
     */
    boolean isPasswordValid(String password) {
        // Accepted lengths are 6 to 30 characters; empty passes here and is rejected later in
        // submitProfile.
        if (password.length() < 6 && password.length() > 0) {
            passwordEditText.setError(
                    NorratiaUtils.getString("norratiaPasswordMinCharacters"));
            return false;
        }

        if (password.length() >= 31) {
            passwordEditText.setError(
                    NorratiaUtils.getString("norratiaPasswordMaxCharacters"));
            return false;
        }

        passwordEditText.setError(null);
        return true;
    }

    /**
     * Check if the email is valid.
     */
    boolean isEmailValid(String email) {
        // Uses the platform's email address pattern, and only when the text is non-empty.
        if (email.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEditText.setError(
                    NorratiaUtils.getString("norratiaEmailInvalid"));
            return false;
        }

        emailEditText.setError(null);
        return true;
    }

    void submitProfile(final String username, final String password, final String email) {
        // The form is disabled first so a second tap cannot start another submission while this
        // one is being checked; every early exit below must re-enable it.
        setFormEnabled(false);

        boolean isValid = true;

        // All three checks run even after one fails, so every invalid field shows its error at
        // once instead of one per attempt.
        if (!isUsernameValid(username)) {
            isValid = false;
        }

        if (!isPasswordValid(password)) {
            isValid = false;
        }

        if (!isEmailValid(email)) {
            isValid = false;
        }

        if (isValid) {
            // The emptiness checks run only when the length and format checks passed, so an empty
            // field's message never replaces a format error on another field.
            if (username.length() == 0) {
                usernameEditText.setError(
                        NorratiaUtils.getString("norratiaUsernameEnter"));
                isValid = false;
            }

            if (password.length() == 0) {
                passwordEditText.setError(
                        NorratiaUtils.getString("norratiaPasswordEnter"));
                isValid = false;
            }

            if (email.length() == 0) {
                emailEditText.setError(
                        NorratiaUtils.getString("norratiaEmailEnter"));
                isValid = false;
            }
        }

        if (!isValid) {
            setFormEnabled(true);
            return;
        }

        String dialogMessage = NorratiaUtils.getString("norratiaEmailEntered");
        // The placeholder "%@" in the confirmation text is replaced with the entered email, so the
        // user sees the exact address before the account is created.
        dialogMessage = dialogMessage.replace("%@", email);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setPositiveButton(
                NorratiaUtils.getString("norratiaYes"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The network is checked again at confirmation time because it may have
                        // dropped since the field checks.
                        if (!NorratiaUtils.isNetworkAvailable()) {
                            final NoInternetDialog noInternetDialog = new NoInternetDialog();
                            noInternetDialog.show(getActivity().getFragmentManager(), null);
                            return;
                        }

                        // The progress overlay goes on the fragment's parent container, and
                        // onProfileCreated and onProfileError hide it from that same parent.
                        ViewGroup viewContainer =  (ViewGroup) rootView.getParent();
                        TabBuilder.showProgress(viewContainer);

                        if (profileTask != null) {
                            profileTask.cancel(true);
                        }

                        profileTask = new ProfileTask(CreateProfileFragment.this);
                        profileTask.execute(username, password, email);
                    }
                });
        dialogBuilder.setNegativeButton(
                NorratiaUtils.getString("norratiaNo"),
                null);
        dialogBuilder.setTitle(
                NorratiaUtils.getString("norratiaEmailCorrect"));
        dialogBuilder.setMessage(dialogMessage);

        AlertDialog dialog = dialogBuilder.create();
        // Both buttons dismiss the dialog, so the form is re-enabled whether the user confirms or
        // declines, including while the profile task is still running.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setFormEnabled(true);
            }
        });
        dialog.show();
    }

    private void setFormEnabled(boolean enabled) {
        createProfileButton.setEnabled(enabled);
        usernameEditText.setEnabled(enabled);
        passwordEditText.setEnabled(enabled);
        emailEditText.setEnabled(enabled);
    }

    @Override
    public void onValidationError(FieldType action, Status status) {
        Norratia.Logger.verbose("Something when wrong when validating " + action);
        if (status != null) {
            Norratia.Logger.verbose("    status_code: " + status.status_code);
            Norratia.Logger.verbose("    status_reason: " + status.status_reason);
        }

        // The error text goes on whichever field the failed validation belongs to; any other field
        // type leaves every field unchanged.
        switch (action) {
            case USERNAME:
                usernameEditText.setError(TextFormatter.getErrorMessage(status));
                return;
            case EMAIL:
                emailEditText.setError(TextFormatter.getErrorMessage(status));
                return;
            case PASSWORD:
                passwordEditText.setError(TextFormatter.getErrorMessage(status));
                return;
        }
    }

    @Override
    public void onProfileCreated(UserModel user, String email, String token) {
        ViewGroup viewContainer =  (ViewGroup) rootView.getParent();
        TabBuilder.hideProgress(viewContainer);

        // Email, username, token and user id are stored under fixed keys; apply writes them
        // asynchronously, so reads elsewhere in this process still see the new values at once.
        SharedPreferences settings = Norratia.getSharedPreferences();
        SharedPreferences.Editor settingsEditor = settings.edit();

        String username = user.username;
        settingsEditor.putString("NorratiaEmail", email);
        settingsEditor.putString("NorratiaUsername", username);
        settingsEditor.putString("NorratiaUserToken", token);
        settingsEditor.putString("NorratiaUserId", user.id);
        settingsEditor.apply();

        TabBuilder.hideKeyboard(getActivity(), emailEditText);
        // The profile and watch screens are marked for reload before navigating back, so they show
        // the new account when they are shown again.
        TabFragmentManager.markForReload(ProfileFragment.class);
        TabFragmentManager.markForReload(WatchFragment.class);
        ((NorratiaActivity) getActivity()).getTabFragmentManager().back();
    }

    @Override
    public void onProfileError(Status status) {
        ViewGroup viewContainer =  (ViewGroup) rootView.getParent();
        TabBuilder.hideProgress(viewContainer);

        // The default message is used when status is null, and also when the formatter returns
        // null for a non-null status.
        String errorMessage = NorratiaUtils.getString("norratiaProfileErrorMessage");

        if (status != null) {
            errorMessage = TextFormatter.getErrorMessage(status);
        }

        if (errorMessage == null) {
            errorMessage = NorratiaUtils.getString("norratiaProfileErrorMessage");
        }

        AlertMessageDialog alertMessageDialog = new AlertMessageDialog();
        alertMessageDialog.setTitle(
                NorratiaUtils.getString("norratiaProfileErrorTitle"));
        alertMessageDialog.setMessage(errorMessage);
        alertMessageDialog.show(getActivity().getSupportFragmentManager(), "");
    }

}
