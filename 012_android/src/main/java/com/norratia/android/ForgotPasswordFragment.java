/*
 * Asks for a username or email and sends a password reset request for it. The Done key and the
 * reset button both call submitUsernameOrEmail. That method rejects empty input with a field
 * error, shows NoInternetDialog when offline and otherwise starts ResetPasswordTask. The task
 * posts the value in the background. It hands the parsed reply, or an empty object when there is
 * no reply, to a ResetPasswordDialog, which is added only while the host activity is alive.
 */
package com.norratia.android;

import android.support.v4.app.Fragment;
import android.app.Activity;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import app.util.NorratiaUtils;

/**
 * A fragment that sends the reset password email to the user
 */
public final class ForgotPasswordFragment extends Fragment
{
    private View rootView;
    private EditText usernameOrEmailField;
    NorratiaActivity activity;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Any host other than NorratiaActivity fails here with a ClassCastException.
        this.activity = (NorratiaActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_forgot_password"), container, false);
        rootView = rootView;

        usernameOrEmailField = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "usernameOrEmail"));
        usernameOrEmailField.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    if(actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        submitUsernameOrEmail(usernameOrEmailField.getText().toString());
                    }
                    // Returns true for every action, so IME actions other than Done are consumed
                    // and do nothing.
                    return true;
                }
            });

        Button submitButton = (Button) rootView.findViewById(NorratiaUtils.getResourceId("id", "resetPassword"));
        submitButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    submitUsernameOrEmail(usernameOrEmailField.getText().toString());
                }
            });

        return rootView;
    }

    private void submitUsernameOrEmail(String usernameOrEmail)
    {
        // Only a length of zero is rejected; input made only of spaces is sent as it is.
        if(usernameOrEmail.length() == 0)
        {
            usernameOrEmailField.setError(NorratiaUtils.getString("norratiaEnterUsernameOrEmail"));
            return;
        }

        // Check for network connectivity
        if (!NorratiaUtils.isNetworkAvailable())
        {
            DialogFragment fragment = new NoInternetDialog();
            fragment.show(getActivity().getFragmentManager(), null);
            return;
        }

        new ResetPasswordTask().execute(usernameOrEmail);
    }

    final class ResetPasswordTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... strings)
        {
            String result = null;
            String usernameOrEmail = strings[0];

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

            // A single email_or_username field carries the input, whichever of the two it is.
            params.add(new BasicNameValuePair("email_or_username", usernameOrEmail));

            HttpPost postRequest = ApiRequests.createFormPost("resetPasswordUser", params);
            try
            {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                // Make the server call.
                HttpResponse response = httpClient.execute(postRequest);
                // Get the "Entity" from the response. For example, if it's JSON,
                // then this would be the string representing the result:
                HttpEntity entity = response.getEntity();
                // The body is read before the status check so that it can be logged. A non-200
                // status returns null, and an exception before this line also leaves result null.
                result = EntityUtils.toString(entity, "utf-8");
                if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                {
                    Norratia.Logger.error("Bad status code " + response.getStatusLine().getStatusCode() + " in reset password task.");
                    Norratia.Logger.error("  responseString: " + result);

                    return null;
                }
            }
            catch(Exception ex)
            {
                Norratia.Logger.error("Error in Norratia reset password task.");
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String responseString)
        {
            try
            {
                JSONObject obj;

                // A null result becomes an empty object, so the dialog always receives a
                // JSONObject. A body that is not valid JSON throws JSONException, and then no
                // dialog is shown.
                if(responseString == null)
                {
                    obj = new JSONObject("{}");
                }
                else
                {
                    obj = new JSONObject(responseString);
                }
                // The dialog gets both the reply and this fragment.
                DialogFragment resetPasswordDialog = new ResetPasswordDialog(obj, ForgotPasswordFragment.this);
                // Nothing is shown if the fragment is no longer attached to a live activity.
                Activity host = getActivity();
                if (host == null || host.isFinishing())
                {
                    return;
                }
                // commitAllowingStateLoss lets the dialog be added even after the activity has
                // saved its state, where commit would throw IllegalStateException. In that case
                // the dialog may not be restored.
                host.getFragmentManager().beginTransaction().add(resetPasswordDialog, null).commitAllowingStateLoss();
            }
            catch(JSONException ex)
            {
                Norratia.Logger.error("Error parsing response string in reset password task.");
                ex.printStackTrace();
            }
        }
    }

}
