/*
 * Sends a password reset request for the text in one field, which may hold a username or an email
 * address. The keyboard Done action and the reset button run the same steps: reject empty input,
 * require a network connection, cancel any earlier request, then start a StatusActionTask with the
 * text. The task answers through onSuccess, whose dialog button leads back to the previous screen,
 * or through onFailure, whose dialog explains the error.
 */
package com.norratia.android.ui.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.Status;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.dialog.MessageDialog;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.status.UiFormatter;
import com.norratia.android.ui.tasks.StatusActionTask;

import app.sdk.common.ui.BaseFragment;
import app.media.util.FileStorage;
import app.util.NorratiaUtils;

public final class ForgotPasswordFragment extends BaseFragment implements StatusActionTask.StatusActionListener
{
    /* The field for the username or email address. */
    private EditText usernameOrEmailField;

    /* Task for making an API request. */
    private StatusActionTask resetTask;
    
    /* Root view of the fragment. */
    private View rootView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_forgot_password"), container, false);
        usernameOrEmailField = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "usernameOrEmail"));

        usernameOrEmailField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the Done action submits; the handler returns true for every action, so the
                // editor never handles them itself.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String text = usernameOrEmailField.getText().toString();
                    // Empty input is rejected with a field error and no request is made.
                    if (text.length() == 0) {
                        usernameOrEmailField.setError(NorratiaUtils.getString("norratiaEnterUsernameOrEmail"));
                        return true;
                    }
                    
                    // Offline, a NoInternetDialog is shown instead of sending the request.
                    if (!FileStorage.isNetworkConnected())
                    {
                        NoInternetDialog dialog2 = new NoInternetDialog();
                        dialog2.show(getActivity().getFragmentManager(), null);
                        return true;
                    }

                    // Cancels the earlier request before starting a new one, so repeated submits
                    // leave only one request running.
                    if (resetTask != null)
                    {
                        resetTask.cancel(true);
                    }
                    resetTask = new StatusActionTask(ForgotPasswordFragment.this);
                    resetTask.execute(new String[] {text});
                }
                return true;
            }
        });
        
        Button reset = (Button) rootView.findViewById(NorratiaUtils.getResourceId("id", "resetPassword"));
        reset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                // Same checks and request as the keyboard Done path above.
                String text = usernameOrEmailField.getText().toString();
                if (text.length() == 0) {
                    usernameOrEmailField.setError(NorratiaUtils.getString("norratiaEnterUsernameOrEmail"));
                    return;
                }
                
                if (!FileStorage.isNetworkConnected())
                {
                    NoInternetDialog dialog2 = new NoInternetDialog();
                    dialog2.show(getActivity().getFragmentManager(), null);
                    return;
                }

                if (resetTask != null)
                {
                    resetTask.cancel(true);
                }
                resetTask = new StatusActionTask(ForgotPasswordFragment.this);
                resetTask.execute(new String[] {text});
            }
        });

        return rootView;
    }
    
    /**
     * Cancels a running reset request so it does not report to this fragment after it is
     * destroyed.
     */
    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        
        /* Cancel any running task. */
        if (resetTask != null)
        {
            resetTask.cancel(true);
        }
    }
    
    /* Display a dialog upon success. */
    @Override
    public final void onSuccess()
    {
        new MessageDialog()
            .setTitle(NorratiaUtils.getString("norratiaEmailSent"))
            .setMessage(NorratiaUtils.getString("norratiaWeveEmailedYou"))
            .setNeutralListener(new DialogInterface.OnClickListener()
            {
                // Navigation back happens only when the dialog's neutral button is pressed.
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    ((NorratiaActivity) getActivity()).getTabFragmentManager().back();
                }
            })
            .show(getActivity().getSupportFragmentManager(), "");
    }
    
    /* Display a dialog upon failure. */
    @Override
    public final void onFailure(Status status)
    {
        Norratia.Logger.verbose("Something when wrong when resetting password.");
        if (status != null)
        {
            Norratia.Logger.verbose("    status_code: " + status.status_code);
            Norratia.Logger.verbose("    status_reason: " + status.status_reason);
        }
        // With no status at all, the message tells the user to check the connection.
        String emailErrorMessage = NorratiaUtils.getString("norratiaCheckInternetConnection");
        if (status != null)
        {
            // With a status, its formatted message is used, or a "try again later" text when the
            // formatter returns null.
            emailErrorMessage = UiFormatter.getStatusMessage(status);
            if (emailErrorMessage == null)
            {
                emailErrorMessage = NorratiaUtils.getString("norratiaTryAgainLater");
            }
        }
        
        new MessageDialog()
            .setTitle(NorratiaUtils.getString("norratiaEmailNotSent"))
            .setMessage(emailErrorMessage)
            .show(getActivity().getSupportFragmentManager(), "");
    }
}
