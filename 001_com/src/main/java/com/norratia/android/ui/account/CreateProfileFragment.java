/*
 * Builds the sign-up form: username, password and email fields, a create button, and a legal blurb
 * in which two phrases become tappable links. Each field is checked locally when it loses focus.
 * Username and email that pass locally are also sent to a ValidationTask while the device is
 * online, and server complaints come back through onValidationError. Submitting disables the form,
 * rechecks every field, then asks the user to confirm the email; only a "yes" with a connection
 * starts a ProfileTask, whose result lands in onProfileCreated or onProfileError. onDestroy
 * cancels the username, email and create tasks.
 */
package com.norratia.android.ui.account;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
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

import com.norratia.android.Norratia;
import com.norratia.android.server.request.FieldType;
import com.norratia.android.server.model.Status;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.api.TabFragmentManager;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.dialog.MessageDialog;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.status.TabBuilder;
import com.norratia.android.ui.status.UiFormatter;
import com.norratia.android.ui.tasks.ProfileTask;
import com.norratia.android.ui.tasks.ValidationTask;

import app.sdk.common.ui.BaseFragment;
import app.media.util.FileStorage;
import app.util.NorratiaUtils;

/**
 * Implements both task listener interfaces so that the ValidationTask and ProfileTask instances it
 * creates report their results back to this fragment.
 */
@SuppressLint("ClickableViewAccessibility")
public final class CreateProfileFragment extends BaseFragment implements ProfileTask.Listener,
        ValidationTask.Listener
{
    /* The EditTexts and Buttons used in the view. */
    private EditText usernameField;
    private EditText passwordField;
    private EditText emailField;
    private Button createButton;

    /* Tasks used to make API requests. */
    private ValidationTask usernameTask = null;
    private ValidationTask pendingTask = null;
    private ValidationTask emailTask = null;
    /**
     * Holds the latest create request; a confirmed submit cancels it before replacing it, and
     * onDestroy cancels it.
     */
    private ProfileTask createTask = null;
    
    /* The root view of the fragment. */
    private View rootView;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        /* Inflate the view and set up the terms of service link. */
        View frag = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_create_profile"), container, false);
        // The blurb text holds both link phrases; each span below covers exactly one phrase's
        // characters inside it.
        final TextView privacyAndTerms = (TextView) frag.findViewById(NorratiaUtils.getResourceId("id", "privacyAndTerms"));
        String agreementBlurb = NorratiaUtils.getString("norratiaAgreementBlurb");
        String privacyPolicy = NorratiaUtils.getString("norratiaPrivacyPolicy");
        String termsOfService = NorratiaUtils.getString("norratiaTermsOfService");
 
        // Start offset of each phrase in the blurb; for example a phrase of length 14 found at
        // offset 30 gets a span over characters 30 to 44.
        final int privacyPolicyIndex = agreementBlurb.indexOf(privacyPolicy);
        final int termsOfServiceIndex = agreementBlurb.indexOf(termsOfService);

        /* Open the legal page of the tapped link. */
        URLSpan privacyPolicySpan = new URLSpan("https://www.sdk-vendor.example/app/v2/legal/privacy/")
        {
            @Override
            public void onClick(View v)
            {
                // Each span overrides onClick to launch an ACTION_VIEW intent for its own URL
                // through the fragment's activity.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getURL())));
            }
        };
        
        URLSpan termsOfServiceSpan = new URLSpan("https://www.sdk-vendor.example/app/v2/legal/tos/")
        {
            @Override
            public void onClick(View v)
            {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getURL())));
            }
        };
        
        SpannableStringBuilder spanBlurb = new SpannableStringBuilder(agreementBlurb);
        spanBlurb.setSpan(privacyPolicySpan, privacyPolicyIndex, privacyPolicyIndex + privacyPolicy.length(), 18);
        spanBlurb.setSpan(termsOfServiceSpan, termsOfServiceIndex, termsOfServiceIndex + termsOfService.length(), 18);
        // The text is set as SPANNABLE and given LinkMovementMethod so that taps inside the spans
        // reach their onClick handlers.
        privacyAndTerms.setText(spanBlurb, TextView.BufferType.SPANNABLE);
        privacyAndTerms.setMovementMethod(LinkMovementMethod.getInstance());

        /* Set up the rest of the view. */
        rootView = frag;
        usernameField = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "username"));
        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public final void onFocusChange(View view, boolean hasFocus)
            {
                /* Client-side validation. */
                if (!hasFocus)
                {
                    String username = usernameField.getText().toString();

                    /* Server-side validation. */
                    if (validateUsername(username) && FileStorage.isNetworkConnected())
                    {
                        // Clears any earlier error, including one set by a previous server check,
                        // before the new request runs.
                        usernameField.setError(null);
                        if (FileStorage.isNetworkConnected())
                        {
                            // Cancels the earlier request so the newer username gets checked; the
                            // field type passed to the task lets onValidationError find the field
                            // to mark.
                            if (usernameTask != null)
                            {
                                usernameTask.cancel(true);
                            }
                            usernameTask = new ValidationTask(CreateProfileFragment.this, FieldType.USERNAME);
                            usernameTask.execute(username);
                        }
                    }
                }
            }
        });

        passwordField = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "password"));
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public final void onFocusChange(View view, boolean hasFocus)
            {
                /* Client-side validation. */
                if (!hasFocus)
                {
                    String password = passwordField.getText().toString();
                    // The password has no server check; only the local length rule runs.
                    validatePassword(password);
                }
            }
        });

        emailField = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "email"));
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public final void onFocusChange(View view, boolean hasFocus)
            {
                /* Client-side validation. */
                if (!hasFocus)
                {
                    String email = emailField.getText().toString();

                    /* Server-side validation. */
                    if (validateEmail(email) && FileStorage.isNetworkConnected())
                    {
                        if (emailTask != null)
                        {
                            emailTask.cancel(true);
                        }
                        emailTask = new ValidationTask(CreateProfileFragment.this, FieldType.EMAIL);
                        emailTask.execute(email);
                    }
                }
            }
        });
        
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Done on the email keyboard submits the form, but only when the email passes its
                // format check; an invalid email just shows its field error.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    String username = usernameField.getText().toString();
                    String password = passwordField.getText().toString();
                    String email = emailField.getText().toString();
                    
                    if (validateEmail(email))
                    {
                        submitProfile(username, password, email);
                    }
                }
                // Returning true consumes every editor action, including ones other than Done.
                return true;
            }
        });

        createButton = (Button) rootView.findViewById(NorratiaUtils.getResourceId("id", "createProfile"));
        createButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                String email = emailField.getText().toString();

                // Confirm email address first
                submitProfile(username, password, email);
            }
        });

        return rootView;
    }

    /**
     * Cancels the username, email and create tasks so none of them reports to this fragment after
     * it is destroyed.
     */
    @Override
    public final void onDestroy()
    {
        super.onDestroy();

        /* Cancel any running tasks. */
        if (usernameTask != null)
        {
            usernameTask.cancel(true);
        }

        if (emailTask != null)
        {
            emailTask.cancel(true);
        }

        if (createTask != null)
        {
            createTask.cancel(true);
        }
    }

    /* Validates the username locally. It only checks the length. */
    final boolean validateUsername(String username)
    {
        // Lengths 1 to 4 are too short and 16 or more too long; 0 and 5 to 15 pass. For example
        // "abc" sets the minimum error and returns false, while an empty string returns true
        // because submitProfile checks emptiness separately.
        if (username.length() < 5 && username.length() > 0)
        {
            usernameField.setError(NorratiaUtils.getString("norratiaUsernameMinCharacters"));
        }
        else if (username.length() >= 16)
        {
            usernameField.setError(NorratiaUtils.getString("norratiaUsernameMaxCharacters"));
        }
        else
        {
            usernameField.setError(null);
            return true;
        }
        return false;
    }

    /* Validates the password locally. It only checks the length. */
    final boolean validatePassword(String password)
    {
        // Lengths 1 to 5 are too short and 31 or more too long; 0 and 6 to 30 pass. For example a
        // 31 character password sets the maximum error and returns false.
        if (password.length() < 6 && password.length() > 0)
        {
            passwordField.setError(NorratiaUtils.getString("norratiaPasswordMinCharacters"));
        }
        else if (password.length() >= 31)
        {
            passwordField.setError(NorratiaUtils.getString("norratiaPasswordMaxCharacters"));
        }
        else
        {
            passwordField.setError(null);
            return true;
        }
        return false;
    }

    /* Validates the email address locally. It only checks if the email looks valid. */
    final boolean validateEmail(String email)
    {
        // An empty email passes; a non-empty one must match the platform's Patterns.EMAIL_ADDRESS
        // regex, or the field error is set and false is returned.
        if (email.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            emailField.setError(NorratiaUtils.getString("norratiaEmailInvalid"));
        }
        else
        {
            emailField.setError(null);
            return true;
        }
        return false;
    }

    /* Validate the form and pop up a dialog to make sure the email is correct. */
    final void submitProfile(final String username, final String password, final String email)
    {
        // Disables the form first so the user cannot edit or submit again while the check or the
        // confirm dialog is active; every path below re-enables it.
        setFormEnabled(false);
        
        boolean valid = true;

        // All three checks run, without stopping at the first failure, so every invalid field
        // shows its error at the same time.
        if (!validateUsername(username))
        {
            valid = false;
        }
        if (!validatePassword(password))
        {
            valid = false;
        }
        if (!validateEmail(email))
        {
            valid = false;
        }

        // Emptiness is tested only after all length and format checks pass, because those checks
        // let empty input through.
        if (valid)
        {
            if (username.length() == 0)
            {
                usernameField.setError(NorratiaUtils.getString("norratiaUsernameEnter"));
                valid = false;
            }
            if (password.length() == 0)
            {
                passwordField.setError(NorratiaUtils.getString("norratiaPasswordEnter"));
                valid = false;
            }
            if (email.length() == 0)
            {
                emailField.setError(NorratiaUtils.getString("norratiaEmailEnter"));
                valid = false;
            }
        }

        // An invalid form is re-enabled at once; a valid one stays disabled until the confirm
        // dialog is dismissed.
        if (!valid)
        {
            setFormEnabled(true);
        }
        else
        {
            // The "%@" placeholder in the message string is replaced with the typed email, so the
            // user sees the exact address to confirm.
            String emailCorrectMessage = NorratiaUtils.getString("norratiaEmailEntered").replace("%@", email);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setPositiveButton(NorratiaUtils.getString("norratiaYes"), new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    // Connectivity is checked again when "yes" is pressed, since it may have
                    // changed while the dialog was open; offline, a NoInternetDialog is shown and
                    // nothing is sent.
                    if (!FileStorage.isNetworkConnected())
                    {
                        NoInternetDialog dialog2 = new NoInternetDialog();
                        dialog2.show(getActivity().getFragmentManager(), null);
                        return;
                    }

                    /* Show loading overlay and instantiate and execute ProfileTask. */
                    TabBuilder.showLoadingOverlay((ViewGroup) rootView.getParent());

                    if (createTask != null)
                    {
                        createTask.cancel(true);
                    }
                    createTask = new ProfileTask(CreateProfileFragment.this);
                    // The task receives username, password and email in that order.
                    createTask.execute(username, password, email);
                }
            }).setNegativeButton(NorratiaUtils.getString("norratiaNo"), null).setTitle(NorratiaUtils.getString("norratiaEmailCorrect")).setMessage(emailCorrectMessage);

            AlertDialog dialog = builder.create();

            // Any dismissal, after "yes", after "no" or after cancelling, re-enables the form.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public final void onDismiss(DialogInterface dialog)
                {
                    setFormEnabled(true);
                }
            });
            dialog.show();
        }
    }

    /**
     * Toggles the button and all three fields together so the form is never partly enabled.
     */
    private void setFormEnabled(boolean enabled)
    {
        createButton.setEnabled(enabled);
        usernameField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
        emailField.setEnabled(enabled);
    }

    /**
     * Logs the failure, then shows the formatted status message as the error of the field the task
     * was checking.
     */
    @Override
    public final void onValidationError(FieldType fieldType, Status status)
    {
        Norratia.Logger.verbose("Something when wrong when validating " + fieldType);
        
        if (status != null)
        {
            Norratia.Logger.verbose("    status_code: " + status.status_code);
            Norratia.Logger.verbose("    status_reason: " + status.status_reason);
        }

        switch (fieldType)
        {
            case EMAIL:
                emailField.setError(UiFormatter.getStatusMessage(status));
                break;

            case USERNAME:
                usernameField.setError(UiFormatter.getStatusMessage(status));
                break;

            case PASSWORD:
                passwordField.setError(UiFormatter.getStatusMessage(status));
                break;
        }
    }

    /**
     * Hides the overlay, saves the returned email, username, token and user id, hides the
     * keyboard, then marks the profile and video screens for reload before going back.
     */
    @Override
    public final void onProfileCreated(UserModel user, String email, String token)
    {
        /* Hide loading overlay. */
        TabBuilder.hideLoadingOverlay((ViewGroup) rootView.getParent());

        /* Store in SharedPreferences. */
        SharedPreferences.Editor editor = Norratia.getSharedPreferences().edit();
        // These four keys hold the signed-in account in the app's shared preferences; apply writes
        // them without blocking the UI thread.
        editor.putString("NorratiaEmail", email);
        editor.putString("NorratiaUsername", user.username);
        editor.putString("NorratiaUserToken", token);
        editor.putString("NorratiaUserId", user.id);
        editor.apply();

        /* Hide keyboard. */
        TabBuilder.hideKeyboard(getActivity(), emailField);

        // Marks both screens so they reload and show the new account the next time they are
        // displayed.
        TabFragmentManager.markForReload(ProfileFeedFragment.class);
        TabFragmentManager.markForReload(VideoWatchFragment.class);
        ((NorratiaActivity) getActivity()).getTabFragmentManager().back();
    }

    /**
     * Hides the overlay and shows an error dialog built from the status.
     */
    @Override
    public final void onProfileError(Status status)
    {
        /* Hide loading overlay. */
        TabBuilder.hideLoadingOverlay((ViewGroup) rootView.getParent());
        String statusMessage = null;

        if (status != null)
        {
            statusMessage = UiFormatter.getStatusMessage(status);
        }

        // Falls back to the generic profile error text when there is no status or the formatter
        // returns no message for it.
        if (statusMessage == null)
        {
            statusMessage = NorratiaUtils.getString("norratiaProfileErrorMessage");
        }

        MessageDialog dialog = new MessageDialog().setTitle(NorratiaUtils.getString("norratiaProfileErrorTitle")).setMessage(statusMessage);
        dialog.show(getActivity().getSupportFragmentManager(), "");
    }
}
