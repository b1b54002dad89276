/*
 * Shows the sign-in form: username and password fields, a sign-in button and a small web view
 * holding a forgot-password link. Either the button or the keyboard's done action calls tryLogin.
 * tryLogin checks that both fields are filled and that the device is online before running
 * SignInTask. The task posts the credentials off the UI thread. Back on the UI thread, it either
 * shows an error dialog or stores the returned email, username and user token, reloads the
 * profile, settings and playlist tabs, and goes back. The link uses a kc- scheme, which
 * SignInWebViewClient intercepts to open ForgotPasswordFragment.
 */
package com.norratia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import common.ui.fragment.base.BaseFragment;

public class SignInFragment extends BaseFragment
{
    /*===========================================================================
     * Member objects
     *===========================================================================*/
    
    // Instance variables
    private NorratiaActivity activity;
    private View view;
    private EditText usernameField;
    private EditText passwordField;
    private Button signInButton;
    
    /*===========================================================================
     * Methods
     *===========================================================================*/

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        // The cast requires the host to be a NorratiaActivity, which supplies the tab fragment
        // manager used after login.
        this.activity = (NorratiaActivity) activity;        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {        
        // Do all the inflation junk
        view = inflater.inflate(Norratia.getResourceIdByName("layout", "z_norratia_fragment_sign_in"), container, false);        
        
        // A web view renders the link so it can be styled with CSS; taps on it come back through
        // SignInWebViewClient instead of loading a page.
        ClickCorrectWebView webView;
        webView = (ClickCorrectWebView)view.findViewById(Norratia.getResourceIdByName("id", "forgotPassword"));
        
        webView.setWebViewClient(new SignInWebViewClient());
        webView.setBackgroundColor(Norratia.getColorValue("norratiaCreateProfileBackground"));
          
        // A transparent body with centered white text, with text selection and the long-press
        // callout turned off. The single anchor points at the kc-forgotpassword scheme, which the
        // web view client catches.
        String forgotPasswordContent = "<html><body style=\"" + 
                "background-color : transparent;" + 
                "color: white;" + 
                "font-family: 'Helvetica Neue', sans-serif;" + 
                "text-align: center;" +
                "font-weight : light;" + 
                "font-size : 12px;" + 
                "-webkit-touch-callout: none;" +
                "-webkit-user-select: none;" +
                "\">" + 
                "<a style=" +
                "\"" +
                "color : white;" +
                "\"" +
                " href=\"kc-forgotpassword://{}\">" +
                Norratia.getString("norratiaForgotYourPassword") + "</a></body>" +
                "</html>";
        // The markup is declared as UTF-8 so the localized link text keeps any non-ASCII
        // characters.
        webView.loadData(forgotPasswordContent, "text/html; charset=utf-8", "UTF-8");

        usernameField = (EditText) view.findViewById(Norratia.getResourceIdByName("id", "username"));
        passwordField = (EditText) view.findViewById(Norratia.getResourceIdByName("id", "password"));

        // Pressing done on the keyboard in the password field submits the form the same way the
        // button does.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String username = usernameField.getText().toString();
                    String password = passwordField.getText().toString();
                    tryLogin(username, password);
                }
                // Returns true for every action, so the keyboard's other actions are consumed too
                // and do nothing.
                return true;
            }
        });

        signInButton = (Button) view.findViewById(Norratia.getResourceIdByName("id", "signIn"));
        signInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                tryLogin(username, password);
            }
        });
        
        return view;
    }

    /**
     * Both fields are checked before deciding, so each empty one gets its own error at once; an
     * empty username with a filled password marks only the username field. Nothing is sent unless
     * both are non-empty and the device is connected. In that case the pair goes to SignInTask,
     * username first.
     */
    public void tryLogin(String username, String password)
    {
        boolean validCredentials = true;
        if (username.length() == 0) {
            usernameField.setError(Norratia.getString("norratiaUsernameEnter"));
            validCredentials = false;
        }
        if (password.length() == 0) {
            passwordField.setError(Norratia.getString("norratiaPasswordEnter"));
            validCredentials = false;
        }
        
        if (validCredentials) {
            if (!Connectivity.isConnected(activity)) {
                new NoInternetDialogFragment().show(activity.getFragmentManager(), null);
            } else {
                SignInTask createProfileTask = new SignInTask();
                String[] tasksParams = { username, password };
                createProfileTask.execute(tasksParams);
            }
        }
    }
    
    /*===========================================================================
     * Nested types
     *===========================================================================*/
    
    final class SignInTask extends AsyncTask<String, Void, String>
    {
        /**
         * Holds the enclosing fragment so onPostExecute can reach its activity and password field.
         */
        private SignInFragment fragment;
        
        SignInTask()
        {            
            fragment = SignInFragment.this;
        }
        
        /**
         * Expects params[0] as the username and params[1] as the password, sent as form fields to
         * the loginUser endpoint. Returns the response body on status 200. Any other status yields
         * null after logging. An exception during the request leaves null, unless the body had
         * already been read.
         */
        private String doLogin(String... params)
        {
            // Extract params
            String username = params[0];
            String password = params[1];
            
            // Build an HTTP POST request with the field values
            ArrayList<NameValuePair> httpParams;
            httpParams = new ArrayList<NameValuePair>();
            httpParams.add(new BasicNameValuePair("email_or_username", username));
            httpParams.add(new BasicNameValuePair("password", password));
            HttpPost signInPostRequest = ApiUtils.createPostRequest("loginUser", httpParams);
            
            // Always catch errors that are thrown from the API endpoint
            String responseString = null;
            
            try {
                // Send the request
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(signInPostRequest);
                responseString = EntityUtils.toString(response.getEntity(), "utf-8");
                
                // If the server returns a bad status code, we failed in some way
                int status = response.getStatusLine().getStatusCode();
                // A non-200 reply counts as a failure even when it has a body, so onPostExecute
                // treats it like no response.
                if (status != 200) {
                    Norratia.Log.e("Bad status code " + status + " in sign in task.");
                    Norratia.Log.e("  responseString: " + responseString);
                    responseString = null;
                }                
            } catch (Exception x) {
                Norratia.Log.e("Error in sign in task.");
                x.printStackTrace();
                // Keep responseString as it is, even if null, so we can catch it in onPostExecute()
            }
            
            return responseString;
        }
        
        @Override
        protected String doInBackground(String... params)
        {
            // Runs on a background thread, which keeps the network call off the UI thread.
            return doLogin(params);
        }
        
        /**
         * Runs on the UI thread with the result of doLogin. Null leads to a generic sign-in error
         * dialog. A reply with error_code shows a message only for login-group errors and is
         * otherwise silent. A full reply signs the user in.
         */
        @Override
        protected void onPostExecute(String responseString)
        {
            Norratia.Log.v("in CreateProfileTask.onPostExecute(...)");
            
            // Pull out return values and show appropriate dialog
            try {
                // A null response makes this constructor throw, and that is caught below as
                // NullPointerException. A sign-in error dialog is shown to the user in that case.
                JSONObject json = new JSONObject(responseString);
                
                // An error response carries an error_code
                if (json.has("error_code")) {
                    // Pull error code from responseString
                    String errorCode = json.getString("error_code");
                    String errorGroup = ApiUtils.getErrorGroup("loginUser", errorCode);
                    
                    // Other error groups produce no dialog and leave the form as it is.
                    if ("login".equals(errorGroup)) {
                        // Login errors are shown to the user in a dialog
                        AlertDialog.Builder dialog = new AlertDialog.Builder(fragment.getActivity());
                        dialog.setNeutralButton(Norratia.getString("norratiaOk"), null);
                        dialog.setTitle(Norratia.getString("norratiaSignInError"));
                        dialog.setMessage(ApiUtils.getErrorString("loginUser", errorCode));
                        dialog.show();                        
                    }
                } else {
                    // If any of these four keys is missing, a JSONException is thrown and only
                    // logged, so nothing is stored.
                    String email = json.getString("email");
                    String username = json.getString("username");
                    String userToken = json.getString("user_token");                    
                    boolean hasUnclaimedVideos = json.getBoolean("has_unclaimed_videos");
                    
                    // If there weren't any errors, we were successful
                    // Change UI appropriately
                    SharedPreferences sharedPrefs = Norratia.getSharedPreferences();
                    // Both chained puts and the token go into the same editor, so the single apply
                    // writes all three values together.
                    SharedPreferences.Editor e = sharedPrefs.edit();
                    e.putString("NorratiaEmail", email).putString("NorratiaUsername", username);
                    e.putString("NorratiaUserToken", userToken).apply();                   
                    
                    // Hides the keyboard opened by the password field before leaving this screen.
                    InputMethodManager imm = (InputMethodManager)fragment.activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(fragment.passwordField.getWindowToken(), 0);
                    
                    // The three tabs that depend on the signed-in user are reloaded before back()
                    // pops this form.
                    fragment.activity.getTabFragmentManager().reloadFragmentClass(ProfileFragment.class);
                    fragment.activity.getTabFragmentManager().reloadFragmentClass(ProfileSettingsFragment.class);
                    fragment.activity.getTabFragmentManager().reloadFragmentClass(PlaylistFragment.class);
                    fragment.activity.getTabFragmentManager().back();
                    
                    // If there were unclaimed videos, pop up a dialog to notify the user
                    if (hasUnclaimedVideos) {
                        // Shown through the activity's fragment manager, after the tab navigation
                        // above has run.
                        DialogFragment dialog = new UnclaimedVideosDialog();
                        dialog.show(fragment.activity.getFragmentManager(), null);
                    }
                }
            } catch (JSONException x) {
                // Malformed JSON or a missing field is only logged; the user sees no dialog.
                Norratia.Log.e("Error parsing response from sign in task.");
                x.printStackTrace();
            } catch (NullPointerException x) {
                Norratia.Log.e("Null response string from sign in task.");
                x.printStackTrace();
                // This dialog has a title but no message, unlike the login-error dialog above.
                AlertDialog.Builder dialog = new AlertDialog.Builder(fragment.activity);
                dialog.setNeutralButton(Norratia.getString("norratiaOk"), null);
                dialog.setTitle(Norratia.getString("norratiaSignInError"));
                dialog.show();
            }            
        }
    }
    
    /**
     * Keeps link taps inside the app. URLs with a kc- scheme are consumed and never loaded, and
     * only kc-forgotpassword opens a screen.
     */
    final class SignInWebViewClient extends WebFragment.BaseWebViewClient
    {
        private SignInFragment fragment;
        
        SignInWebViewClient()
        {
            fragment = SignInFragment.this;
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean overrideUrlLoading = false;
            
            Pattern pattern = Pattern.compile("^(kc-(.*?)://)(.*)");
            Matcher matcher = pattern.matcher(url);
            
            if (matcher.find() && (matcher.group(1).length() > 0)) {
                Norratia.Log.v("Link of type kc-" + matcher.group(2) + " clicked.");
                if (matcher.group(2).equals("forgotpassword")) {
                    BaseFragment forgotPasswordFragment = new ForgotPasswordFragment();
                    fragment.activity.getTabFragmentManager().addToStack(forgotPasswordFragment);
                }
                // Any kc- link is consumed, even one with an unknown name; other URLs return false
                // and load normally in the web view.
                overrideUrlLoading = true;
            }
            
            return overrideUrlLoading;
        }
    }
}
