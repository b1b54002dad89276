/*
 * Lets the user change the account email or the password, chosen by a CredentialType from a Bundle
 * or saved state. View creation uses that type for hints, input types and the button label, and
 * routes both the button and the Done action of the confirm field to submitChange. submitChange
 * checks the three fields and, if all pass and the check on KC_a succeeds, starts ChangeCredTask
 * with the new value and the current password. The task posts them to a type-specific endpoint,
 * maps server error codes back onto the fields, and on success saves returned account values and
 * shows a confirmation dialog.
 */
package com.norratia.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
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

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChangeCredentialsFragment extends a.a.a.a.KC_e {
    /**
     * Selects every type-dependent piece of the screen and the request: hints, input type,
     * validation messages, form keys and endpoint. It is read back with getSerializable, so it
     * must be stored in a Bundle as a Serializable under "credType".
     */
    enum CredentialType {
        EMAIL,
        PASSWORD,
    }

    private View rootView;
    /**
     * Set during view creation; submitChange and ChangeCredTask switch on it, so they expect the
     * view to have been created with a type.
     */
    CredentialType credType;

    private EditText currentPasswordField;
    private EditText newCredField;
    private EditText newCredAgainField;
    private Button changeButton;
    NorratiaActivity norratiaActivity;

    @Override
    public void a(Activity activity) {
        super.a(activity);

        // The host has to be a NorratiaActivity, otherwise this cast throws. The activity is kept
        // so dialogs and the keyboard can be reached later.
        norratiaActivity = (NorratiaActivity) activity;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(Norratia.getResourceIdByName("layout", "z_norratia_fragment_change_creds"), container, false);

        // Set the credentials type
        final Bundle args = g();
        // The Bundle is checked before saved state, so when both hold "credType" the Bundle's
        // value wins.
        if (args != null && args.containsKey("credType")) {
            credType = (CredentialType)args.getSerializable("credType");
        } else if (savedInstanceState != null && savedInstanceState.containsKey("credType")) {
            credType = (CredentialType)savedInstanceState.getSerializable("credType");
        } else {
            // No credential type given: show the bare layout.
            return rootView;
        }

        // These lookups run only once a type is known; on the bare-layout path the four fields
        // stay null.
        currentPasswordField = (EditText) rootView.findViewById(Norratia.getResourceIdByName("id", "currentPasswordEditText"));
        newCredField = (EditText) rootView.findViewById(Norratia.getResourceIdByName("id", "newCredEditText"));
        newCredAgainField = (EditText) rootView.findViewById(Norratia.getResourceIdByName("id", "newCredAgainEditText"));
        changeButton = (Button) rootView.findViewById(Norratia.getResourceIdByName("id", "changeCredButton"));

        String newCredHint = "";
        String newCredAgainHint = "";
        // Each case ORs the text class with a variation flag: the email variation for addresses,
        // and the password variation so typed characters are masked.
        int inputTypeAttrs = -1;
        String changeButtonText = "";
        switch (credType) {
            case EMAIL:
                newCredHint = Norratia.getString("norratiaNewEmail");
                newCredAgainHint = Norratia.getString("norratiaNewEmailAgain");
                inputTypeAttrs = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                changeButtonText = Norratia.getString("norratiaChangeEmail");
                break;
            case PASSWORD:
                newCredHint = Norratia.getString("norratiaNewPassword");
                newCredAgainHint = Norratia.getString("norratiaNewPasswordAgain");
                inputTypeAttrs = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
                changeButtonText = Norratia.getString("norratiaChangePassword");
                break;
            default:
        }
        newCredField.setHint(newCredHint);
        newCredField.setInputType(inputTypeAttrs);
        newCredAgainField.setHint(newCredAgainHint);
        newCredAgainField.setInputType(inputTypeAttrs);
        changeButton.setText(changeButtonText);

        // Pressing Done on the confirm field submits the same way as the button. The listener
        // returns true for every action id, so other editor actions are also consumed as handled.
        newCredAgainField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitChange();
                }
                return true;
            }
        });
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitChange();
            }
        });
        return rootView;
    }

    /**
     * Runs every check without stopping early, so all problems show at once, then leaves on any
     * error before touching the network. A later setError on the same field replaces an earlier
     * one. For example, "abc" typed in both new fields passes the emptiness and match checks but
     * fails the pattern, so only the first new field shows the invalid-email message.
     */
    public void submitChange() {
        String password = currentPasswordField.getText().toString();
        String newCred = newCredField.getText().toString();
        String newCredAgain = newCredAgainField.getText().toString();
        boolean hasErrors = false;

        // Present an error if the current password is empty
        if (password.length() == 0) {
            hasErrors = true;
            currentPasswordField.setError(Norratia.getString("norratiaPasswordEnter"));
        }
        // Present an error if one of the new fields is empty
        if (newCred.length() == 0) {
            hasErrors = true;
            switch (credType) {
                case EMAIL:
                    newCredField.setError(Norratia.getString("norratiaEmailEnter"));
                    break;
                case PASSWORD:
                    newCredField.setError(Norratia.getString("norratiaPasswordEnter"));
                    break;
            }
        }
        if (newCredAgain.length() == 0) {
            hasErrors = true;
            switch (credType) {
                case EMAIL:
                    newCredAgainField.setError(Norratia.getString("norratiaEmailEnter"));
                    break;
                case PASSWORD:
                    newCredAgainField.setError(Norratia.getString("norratiaPasswordEnter"));
                    break;
            }
        }
        // Check for validity of new email address
        if (credType == CredentialType.EMAIL && !Patterns.EMAIL_ADDRESS.matcher(newCred).matches()) {
            hasErrors = true;
            newCredField.setError(Norratia.getString("norratiaEmailInvalid"));
        }
        // Check that the new credentials match each other
        if (!newCred.equals(newCredAgain)) {
            hasErrors = true;
            String msg = "";
            switch (credType) {
                case EMAIL:
                    msg = Norratia.getString("norratiaNewEmailsDoNotMatch");
                    break;
                case PASSWORD:
                    msg = Norratia.getString("norratiaNewPasswordsDoNotMatch");
                    break;
            }
            newCredAgainField.setError(msg);
        }
        if (hasErrors) {
            return;
        }

        // When the static check on KC_a returns false, a LoginRequiredDialog is shown on the
        // fragment manager reached through h() and nothing is sent.
        if (!a.a.a.c.KC_a.a()) {
            new LoginRequiredDialog().show(h().getFragmentManager(), null);
        } else {
            // Argument order matters: performRequest reads the new value at index 0 and the
            // current password at index 1.
            new ChangeCredTask().execute(newCred, password);
        }
    }

    /**
     * performRequest runs on a worker thread through doInBackground, and onPostExecute runs
     * afterwards on the UI thread. The endpoint chosen in performRequest is kept in a field and
     * reused by onPostExecute to resolve error codes, and owner gives both steps access to the
     * fragment's fields and activity.
     */
    final class ChangeCredTask extends AsyncTask<String, Void, String> {
        private String newValue;
        private String endpoint;
        private ChangeCredentialsFragment owner;

        ChangeCredTask() {
            owner = ChangeCredentialsFragment.this;
        }

        private String performRequest(String... params) {
            newValue = params[0];
            String currentPasswordField = params[1];

            String currentCredKey = "";
            String newCredKey = "";

            // EMAIL sends the current password as "password" and the address as "new_email" to
            // changeEmailUser; PASSWORD sends "old_password" and "new_password" to
            // changePasswordUser.
            switch (owner.credType) {
                case EMAIL:
                    currentCredKey = "password";
                    newCredKey = "new_email";
                    endpoint = "changeEmailUser";
                    break;
                case PASSWORD:
                    currentCredKey = "old_password";
                    newCredKey = "new_password";
                    endpoint = "changePasswordUser";
                    break;
                default:
            }

            ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
            nvps.add(new BasicNameValuePair(currentCredKey, currentPasswordField));
            nvps.add(new BasicNameValuePair(newCredKey, newValue));

            HttpPost post = ServerApi.buildPostRequest(endpoint, nvps);
            String responseString = null;
            try {
                HttpClient client = new DefaultHttpClient();
                HttpResponse response = client.execute(post);

                // The body is read before the status check so it can be logged; a non-200 status
                // discards it and returns null, and an exception while executing or reading leaves
                // the result null.
                responseString = EntityUtils.toString(response.getEntity(), "utf-8");
                if (response.getStatusLine().getStatusCode() != 200) {
                    Norratia.Logger.error("Bad status code " + response.getStatusLine().getStatusCode() + " in change cred task.");
                    Norratia.Logger.error("  responseString: " + responseString);
                    responseString = null;
                }
            } catch (Exception e) {
                Norratia.Logger.error("Error in executing httpclient in change cred task.");
                e.printStackTrace();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String responseString) {
            try {
                JSONObject response = null;
                if (responseString == null) {
                    Norratia.Logger.error("Null response string in change cred task.");
                    // A null response is given an "error" key but no "error_code", so it is
                    // reported with the no-connection dialog.
                    response = new JSONObject("{'error':'Null response string.'}");
                } else {
                    response = new JSONObject(responseString);
                }

                // Has error
                if (response.has("error")) {
                    // An error without "error_code" is handled like a failed connection; with a
                    // code, the message is looked up for this endpoint.
                    if (!response.has("error_code")) {
                        new NoInternetDialog().show(owner.norratiaActivity.getFragmentManager(), null);
                        return;
                    }
                    String errorMsg = response.getString("error_code");
                    // ServerApi classifies the code for this endpoint: an "existence" type is
                    // shown on the current-password field, every other type on the new-value
                    // field.
                    if (!"existence".equals(ServerApi.getErrorType(endpoint, errorMsg))) {
                        owner.newCredField.setError(ServerApi.getErrorMessage(endpoint, errorMsg));
                    } else {
                        owner.currentPasswordField.setError(ServerApi.getErrorMessage(endpoint, errorMsg));
                    }
                    return;
                }

                Norratia.Logger.info("response from change cred task: " + response.toString(3));

                // Only keys present in the response overwrite stored values; absent ones keep what
                // was saved before. apply() updates the in-memory preferences at once and writes
                // to disk in the background.
                SharedPreferences userPrefs = Norratia.getSharedPreferences();
                SharedPreferences.Editor editor = userPrefs.edit();
                if (response.has("user_token")) {
                    editor.putString("NorratiaUserToken", response.getString("user_token"));
                }

                if (response.has("email")) {
                    editor.putString("profileEmail", response.getString("email"));
                }

                if (response.has("username")) {
                    editor.putString("profileUsername", response.getString("username"));
                }
                editor.apply();

                // The confirmation dialog receives the fragment and is shown only after the
                // preference changes have been applied.
                CredentialsChangedDialog dialog = new CredentialsChangedDialog(owner);
                dialog.show(owner.norratiaActivity.getFragmentManager(), null);
            } catch (JSONException e) {
                Norratia.Logger.error("Error parsing json response in change cred task.");
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return performRequest(params);
        }
    }

    /**
     * Empties the three fields and hides the soft keyboard using rootView's window token; it
     * expects the view to have been created with a type, since otherwise the fields are null.
     */
    public void clearFields() {
        currentPasswordField.setText("");
        newCredField.setText("");
        newCredAgainField.setText("");

        // close the keyboard
        InputMethodManager imm = (InputMethodManager)norratiaActivity.getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }
}
