/*
 * Lets a signed-in user change either their email or their password from one form; the credType
 * argument sets its labels, input types and button text. submit validates the three fields
 * locally, then runs ChangeCredTask, which posts the current password and the new value to the
 * endpoint for that type on a background thread. Back on the UI thread, the reply either updates
 * the stored token, email and username and shows ChangeSuccessDialog, or puts the server's error
 * on a field. The dialog's OK button calls clearFields. credType and the field references are
 * shared by all three parts.
 */
package com.norratia.android;

import android.support.v4.app.Fragment;
import android.app.Activity;
import android.app.DialogFragment;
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
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import app.util.NorratiaUtils;

public final class ChangeCredentialsFragment extends Fragment {

    enum CredType {
        EMAIL, PASSWORD
    }

    /**
     * Set from the arguments in onCreateView and read by submit and ChangeCredTask to choose
     * messages, form keys and endpoint.
     */
    CredType credType;

    NorratiaActivity activity;

    private View rootView;
    private EditText currentPasswordField, newCredField, newCredAgainField;
    private Button changeButton;

    /**
     * The hosting activity must be a NorratiaActivity, or the cast throws ClassCastException. The
     * reference is used later for fragment managers and the input-method service.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (NorratiaActivity) activity;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and view ids are looked up by name at run time, so renaming them in resources
        // breaks this without a compile error.
        rootView = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_change_creds"),
                container, false);

        Bundle args = getArguments();
        // credType must arrive in the arguments. The views are only found inside this branch, and
        // the listeners below use them.
        if (args != null && args.containsKey("credType")) {
            final CredType thisCredType = (CredType) args.getSerializable("credType");

            credType = thisCredType;

            currentPasswordField = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id",
                    "currentPasswordEditText"));
            newCredField = (EditText) rootView.findViewById(NorratiaUtils
                    .getResourceId("id", "newCredEditText"));
            newCredAgainField = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id",
                    "newCredAgainEditText"));
            changeButton = (Button) rootView.findViewById(NorratiaUtils
                    .getResourceId("id", "changeCredButton"));

            String newLabel = "";
            String againLabel = "";
            // Both enum values replace these starting values, so -1 never reaches setInputType.
            int inputType = -1;
            String changeText = "";

            switch (thisCredType) {
            case EMAIL:
                newLabel = NorratiaUtils.getString("norratiaNewEmail");
                againLabel = NorratiaUtils.getString("norratiaNewEmailAgain");
                // TYPE_CLASS_TEXT combined with the email variation gives an email keyboard; the
                // password variation below masks the typed characters.
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                changeText = NorratiaUtils.getString("norratiaChangeEmail");
                break;
            case PASSWORD:
                newLabel = NorratiaUtils.getString("norratiaNewPassword");
                againLabel = NorratiaUtils.getString("norratiaNewPasswordAgain");
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                changeText = NorratiaUtils.getString("norratiaChangePassword");
                break;
            }

            newCredField.setHint(newLabel);
            newCredField.setInputType(inputType);
            newCredAgainField.setHint(againLabel);
            newCredAgainField.setInputType(inputType);
            changeButton.setText(changeText);
        }

        newCredAgainField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits, but true is returned for every action, so the
                // event is consumed either way.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                }

                return true;
            }

        });

        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                submit();
            }
        });

        return rootView;
    }

    /**
     * An AsyncTask instance can run only once, so submit creates a new task for each attempt.
     */
    final class ChangeCredTask extends AsyncTask<String, Void, String> {

        /**
         * Holds the enclosing fragment so onPostExecute can set field errors and reach the
         * activity.
         */
        private ChangeCredentialsFragment owner = ChangeCredentialsFragment.this;
        /**
         * requestChange chooses endpoint on the background thread and onPostExecute reads it.
         * AsyncTask makes values set in doInBackground visible to onPostExecute.
         */
        private String endpoint;
        private String newValue;

        /**
         * submit passes params in the order new value, then current password. The form keys differ
         * by type: email sends password and new_email to changeEmailUser, while password sends
         * old_password and new_password to changePasswordUser.
         */
        private String requestChange(String... params) {
            newValue = params[0];
            String currentPassword = params[1];

            String currentPasswordKey = "", newCredKey = "";

            switch (owner.credType) {
            case EMAIL:
                currentPasswordKey = "password";
                newCredKey = "new_email";
                endpoint = "changeEmailUser";
                break;
            case PASSWORD:
                currentPasswordKey = "old_password";
                newCredKey = "new_password";
                endpoint = "changePasswordUser";
                break;
            }

            ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair(currentPasswordKey, currentPassword));
            parameters.add(new BasicNameValuePair(newCredKey, newValue));

            HttpPost httpPost = ApiRequests.createFormPost(endpoint, parameters);
            String responseString = null;

            try {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpResponse response = client.execute(httpPost);
                responseString = EntityUtils.toString(response.getEntity(), "utf-8");
                int statusCode = response.getStatusLine().getStatusCode();

                // Any status but 200 is logged with its body and turned into null, so
                // onPostExecute takes the same path as a failed connection.
                if (statusCode != 200) {
                    Norratia.Logger
                            .error("Bad status code " + statusCode
                                    + " in change cred task.");
                    Norratia.Logger.error("  responseString: " + responseString);
                    responseString = null;
                }

            } catch (Exception x) {
                // If execute throws, responseString is still null, and null is returned.
                Norratia.Logger.error("Error in executing httpclient in change cred task.");
                x.printStackTrace();
            }

            return responseString;
        }

        @Override
        protected final String doInBackground(String... params) {
            String responseString = requestChange(params);

            return responseString;
        }

        @Override
        protected final void onPostExecute(String responseString) {
            try {
                JSONObject response;

                // A null string becomes an object holding only an error key; org.json accepts the
                // single-quoted form.
                if (responseString == null) {
                    Norratia.Logger.error("Null response string in change cred task.");
                    response = new JSONObject("{'error':'Null response string.'}");
                } else {
                    response = new JSONObject(responseString);
                }

                if (!response.has("error")) {
                    // The user token is kept out of the log.
                    JSONObject loggedResponse = new JSONObject(response.toString());
                    loggedResponse.remove("user_token");
                    Norratia.Logger.verbose("response from change cred task: " + loggedResponse.toString(3));

                    SharedPreferences settings = Norratia.getSharedPreferences();
                    SharedPreferences.Editor editor = settings.edit();

                    // Each value is stored only when the reply contains it, so any key absent from
                    // the reply keeps its old value.
                    if (response.has("user_token")) {
                        editor.putString("NorratiaUserToken", response.getString("user_token"));
                    }
                    if (response.has("email")) {
                        editor.putString("NorratiaEmail", response.getString("email"));
                    }
                    if (response.has("username")) {
                        editor.putString("NorratiaUsername", response.getString("username"));
                    }

                    editor.apply();

                    // The dialog gets this fragment so its OK button can clear the fields, and it
                    // copies credType into its arguments to pick its message.
                    ChangeSuccessDialog dialog = new ChangeSuccessDialog(owner);
                    dialog.show(owner.activity.getFragmentManager(), null);

                } else {
                    // The null-response object has no error_code, so it is reported with the
                    // no-connection dialog instead of a field error.
                    if (!response.has("error_code")) {
                        DialogFragment dialog = new NoInternetDialog();
                        dialog.show(owner.activity.getFragmentManager(), null);
                        return;
                    }
                    String errorCode = response.getString("error_code");
                    // The error group decides which field shows the message. A code whose group is
                    // existence marks the current-password field; any other group marks the new
                    // email or password field.
                    String field = ApiRequests.getErrorGroup(endpoint, errorCode);

                    if (!"existence".equals(field)) {
                        owner.newCredField.setError(ApiRequests.getErrorString(endpoint, errorCode));
                    } else {
                        owner.currentPasswordField.setError(ApiRequests.getErrorString(endpoint, errorCode));
                    }
                }

            } catch (JSONException e) {
                // A body that isn't JSON, or a missing value, is only logged; the user sees no
                // dialog or field error.
                Norratia.Logger.error("Error parsing json response in change cred task.");
            }

        }
    }

    /**
     * Every check runs before the return, so all failing fields show their errors at once. For an
     * empty email, the invalid-address message replaces the enter-email message, because the
     * pattern check fails as well.
     */
    public final void submit() {
        String currentPassword = currentPasswordField.getText().toString();
        String newCred = newCredField.getText().toString();
        String newCredAgain = newCredAgainField.getText().toString();

        boolean error = false;

        if (currentPassword.length() == 0) {
            currentPasswordField.setError(NorratiaUtils.getString("norratiaPasswordEnter"));
            error = true;
        }
        if (newCred.length() == 0) {
            switch (credType) {
            case EMAIL:
                newCredField.setError(NorratiaUtils.getString("norratiaEmailEnter"));
                break;
            case PASSWORD:
                newCredField.setError(NorratiaUtils.getString("norratiaPasswordEnter"));
                break;
            }

            error = true;
        }
        if (newCredAgain.length() == 0) {
            switch (credType) {
            case EMAIL:
                newCredAgainField.setError(NorratiaUtils.getString("norratiaEmailEnter"));
                break;
            case PASSWORD:
                newCredAgainField.setError(NorratiaUtils.getString("norratiaPasswordEnter"));
                break;
            }

            error = true;
        }
        if (credType == CredType.EMAIL) {
            if (!Patterns.EMAIL_ADDRESS.matcher(newCred).matches()) {
                newCredField.setError(NorratiaUtils.getString("norratiaEmailInvalid"));
                error = true;
            }
        }

        // The raw strings are compared, so any difference in case or whitespace counts as a
        // mismatch. A filled new field with an empty repeat field is flagged both here and above.
        if (!newCred.equals(newCredAgain)) {
            String msg = "";
            switch (credType) {
            case EMAIL:
                msg = NorratiaUtils.getString("norratiaNewEmailsDoNotMatch");
                break;
            case PASSWORD:
                msg = NorratiaUtils.getString("norratiaNewPasswordsDoNotMatch");
                break;
            }
            newCredAgainField.setError(msg);
            error = true;
        }

        if (error) {
            return;
        }

        // The network is checked only after validation passes. With no network nothing is sent and
        // a dialog is shown.
        if (!NorratiaUtils.isNetworkAvailable()) {
            DialogFragment dialog = new NoInternetDialog();
            dialog.show(getActivity().getFragmentManager(), null);
        } else {
            ChangeCredTask task = new ChangeCredTask();
            // The argument order must match requestChange: new value first, current password
            // second.
            task.execute(newCred, currentPassword);
        }
    }

    /**
     * ChangeSuccessDialog's OK button calls this after a successful change. Hiding the keyboard
     * uses the root view's window token, so onCreateView must already have run.
     */
    public final void clearFields() {
        currentPasswordField.setText("");
        newCredField.setText("");
        newCredAgainField.setText("");

        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }
}
