/*
 * Sends a password-reset request for a username or email entered in one field, triggered by the
 * reset button or the keyboard's Done action. resetPassword rejects empty input and a missing
 * network, cancels any earlier request, and starts a StatusActionTask that reports back through
 * onSuccess or onFailure. On success an alert confirms the email and its button navigates back; on
 * failure an alert explains why.
 */
package com.norratia.android.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.norratia.android.server.model.Status;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.tasks.StatusActionTask;
import com.norratia.android.ui.dialog.AlertMessageDialog;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.util.TextFormatter;

public final class ForgotPasswordFragment extends Fragment
        implements StatusActionTask.StatusActionListener {

    private View rootView;

    private EditText usernameOrEmailEditText;

    /**
     * Held so that a repeat request and onDestroyView can cancel the task still in flight.
     */
    private StatusActionTask resetPasswordTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(NorratiaUtils.getResourceId(
                "layout", "z_norratia_fragment_forgot_password"), container, false);

        usernameOrEmailEditText = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "usernameOrEmail"));
        usernameOrEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    String username = usernameOrEmailEditText.getText().toString();
                    resetPassword(username);
                }

                // Returning true consumes every editor action, not only Done, so the keyboard's
                // default handling never runs for this field.
                return true;
            }
        });

        Button resetPassword = (Button) rootView.findViewById(NorratiaUtils.getResourceId("id", "resetPassword"));
        resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameOrEmailEditText.getText().toString();
                resetPassword(username);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (resetPasswordTask != null) {
            resetPasswordTask.cancel(true);
        }
    }

    @Override
    public void onSuccess() {
        AlertMessageDialog alertMessageDialog = new AlertMessageDialog();
        alertMessageDialog.setTitle(
                NorratiaUtils.getString("norratiaEmailSent"));
        alertMessageDialog.setMessage(
                NorratiaUtils.getString("norratiaWeveEmailedYou"));
        // The button listener moves back only after the user acknowledges the alert, so the
        // message stays visible until then.
        alertMessageDialog.setButtonListener(
                new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((NorratiaActivity) getActivity()).getTabFragmentManager().back();
                        }
                    });
        alertMessageDialog
            .show(getActivity().getSupportFragmentManager(), "");
    }

    @Override
    public void onFailure(Status status) {
        Norratia.Logger.verbose("Something when wrong when resetting password.");

        if (status != null) {
            Norratia.Logger.verbose("    status_code: " + status.status_code);
            Norratia.Logger.verbose("    status_reason: " + status.status_reason);
        }

        // With no status the failure is treated as a connection problem; with a status whose
        // formatted message is null, a generic try-again text is used instead.
        String errorBodyText =
            NorratiaUtils.getString("norratiaCheckInternetConnection");
        if (status != null) {
            errorBodyText = TextFormatter.getErrorMessage(status);

            if (errorBodyText == null) {
                errorBodyText = NorratiaUtils.getString("norratiaTryAgainLater");
            }
        }

        AlertMessageDialog alertMessageDialog = new AlertMessageDialog();
        alertMessageDialog.setTitle(
                NorratiaUtils.getString("norratiaEmailNotSent"));
        alertMessageDialog.setMessage(errorBodyText);
        alertMessageDialog
            .show(getActivity().getSupportFragmentManager(), "");
    }

    private void resetPassword(final String username) {
        // Empty input sets a field error and never reaches the network check or the task.
        if (username.length() == 0) {
            usernameOrEmailEditText.setError(
                    NorratiaUtils.getString("norratiaEnterUsernameOrEmail"));
            return;
        }

        if (!NorratiaUtils.isNetworkAvailable()) {
            final NoInternetDialog noInternetDialog = new NoInternetDialog();
            noInternetDialog.show(getActivity().getFragmentManager(), null);
            return;
        }

        // Any earlier request is cancelled first, so only the latest reset attempt can report
        // back.
        if (resetPasswordTask != null) {
            resetPasswordTask.cancel(true);
        }

        resetPasswordTask = new StatusActionTask(ForgotPasswordFragment.this);
        resetPasswordTask.execute(username);
    }

}
