/*
 * Builds the sign-up screen: fields for username, password and email, a WebView that shows the
 * agreement text with in-app links, and a create button. When focus leaves the username or email
 * field, its format is checked locally. If that passes and the network is up, ValidateFieldTask
 * asks the server about the value and puts any error on that field. The button and the email
 * field's Done action both go through submitProfile, which validates every field, asks the user to
 * confirm the email and then runs CreateProfileTask. On success that task stores email, username
 * and token in shared preferences, marks the profile and playlist screens for reload and goes back
 * one screen in the tab.
 */
package com.norratia.android;

import android.support.v4.app.Fragment;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import com.norratia.android.ui.util.TabBuilder;

public final class CreateProfileFragment extends Fragment
{
    /**
     * The widgets are looked up in onCreateView and then read by the listeners, the validators and
     * both tasks, so none of those may run before the view exists.
     */
    private EditText usernameField;
    private EditText passwordField;
    private EditText emailField;
    /**
     * Set in onAttach and used for the tab fragment manager, the input method service and the
     * platform fragment manager for dialogs.
     */
    private NorratiaActivity activity;

    /**
     * Keeps the host as a NorratiaActivity so later code can reach its tab fragment manager. Any
     * other activity type fails here with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = (NorratiaActivity) activity;
    }

    private Button createButton;
    /**
     * Kept so the confirm dialog and CreateProfileTask can show and hide the progress indicator on
     * its parent container.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Layouts, ids, strings and colors are all found by type and name through NorratiaUtils
        // rather than by generated constants.
        View view = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_create_profile"), container, false);
        // The wrapper exposes its inner WebView through getWebView. Link handling, background and
        // touch blocking are all set before any content is loaded.
        ClickCorrectWebView termsView = (ClickCorrectWebView) view.findViewById(NorratiaUtils.getResourceId("id", "privacyAndTerms"));
        termsView.setWebViewClient(new TermsLinkClient());
        termsView.setBackgroundColor(NorratiaUtils.getColor("norratiaActivityBackground"));
        termsView.setOnTouchListener(new MoveConsumingTouchListener()); // prevents using finger to move the WebView
        String agreementText = NorratiaUtils.getString("norratiaAgreementBlurb");

        String policyText = NorratiaUtils.getString("norratiaPrivacyPolicy");
        // The href is a kc-link URL whose remainder is a JSON object with a url key.
        // TermsLinkClient opens that address in a TabContent instead of letting the WebView follow
        // the link.
        String newSubstring = "<a style=\"color : #8c8f91;\" href=\"kc-link://{url:'https://www.recorder.example/privacy/'}\">" + policyText + "</a>";
        // String.replace swaps every occurrence and does nothing if the phrase is absent. The
        // blurb must contain the exact norratiaPrivacyPolicy text, or the link silently disappears.
        agreementText = agreementText.replace(policyText, newSubstring);

        String tosText = NorratiaUtils.getString("norratiaTermsOfService");
        newSubstring = "<a style=\"color : #8c8f91;\" href=\"kc-link://{url:'https://www.recorder.example/tos/'}\">" + tosText + "</a>";
        agreementText = agreementText.replace(tosText, newSubstring);

        // A transparent background lets the color set on the view show through. The last two rules
        // turn off the long-press callout and text selection.
        String bodyStyle = "background-color : transparent;" +
                           "color: #8c8f91;" +
                           "font-family: 'Helvetica Neue', sans-serif;" +
                           "text-align: center;" +
                           "font-weight : light;" +
                           "font-size : 12px;" +
                           "-webkit-touch-callout: none;" +
                           "-webkit-user-select: none;";
        agreementText = "<html><body style=\"" + bodyStyle + "\">" + agreementText + "</body></html>";
        // The HTML is loaded inline with no base URL, so a click on either link reaches
        // TermsLinkClient.shouldOverrideUrlLoading.
        termsView.getWebView().loadDataWithBaseURL(null, agreementText, "text/html", "utf-8", null);

        rootView = view;

        usernameField = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "username"));
        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(final View v, boolean hasFocus)
            {
                // Checks run only when focus leaves the field, not on every keystroke.
                if(!hasFocus)
                {
                    String username = usernameField.getText().toString();
                    // A name that fails the length rules, or any name while offline, never reaches
                    // the server. An empty name passes validateUsername and starts the task, but
                    // ValidateFieldTask returns at once for empty strings.
                    if(validateUsername(username) && NorratiaUtils.isNetworkAvailable())
                    {
                        // Clears any earlier server error first, because a server reply without an
                        // error_code leaves the field untouched.
                        usernameField.setError(null);
                        new ValidateFieldTask(ValidateFieldTask.VAL_USERNAME).execute(username);
                    }
                }
            }
        });

        passwordField = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "password"));
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                public void onFocusChange(final View v, boolean hasFocus)
                {
                    if(!hasFocus)
                    {
                        String password = passwordField.getText().toString();
                        // The password has no server check; only the local length rules apply.
                        validatePassword(password);
                    }
                }
            });

        emailField = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "email"));
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                public void onFocusChange(final View v, boolean hasFocus)
                {
                    if(!hasFocus)
                    {
                        String emailAddress = emailField.getText().toString();
                        if(validateEmail(emailAddress) && NorratiaUtils.isNetworkAvailable())
                        {
                            // An empty address passes validateEmail and starts the task, which
                            // then returns null without making a request.
                            new ValidateFieldTask(ValidateFieldTask.VAL_EMAIL).execute(emailAddress);
                        }
                    }
                }
            });
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // Only Done submits. The listener returns true for every action, so any other
                    // IME action is consumed and does nothing.
                    if(actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        String username = usernameField.getText().toString();
                        String password = passwordField.getText().toString();
                        String emailAddress = emailField.getText().toString();
                        // This email check comes before submitProfile, which runs it again
                        // together with the other checks.
                        if(validateEmail(emailAddress))
                        {
                            submitProfile(username, password, emailAddress);
                        }
                    }
                    return true;
                }
            });
        createButton = (Button) rootView.findViewById(NorratiaUtils.getResourceId("id", "createProfile"));
        createButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String username = usernameField.getText().toString();
                    String password = passwordField.getText().toString();
                    String emailAddress = emailField.getText().toString();
                    // Same path as the Done action, but without the extra email check beforehand.
                    submitProfile(username, password, emailAddress);
                }
            });

        return rootView;
    }

    /**
     * Opens kc-link URLs from the agreement text in a TabContent and blocks every other kc-
     * scheme.
     */
    final class TermsLinkClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            TabBuilder.hideProgress(view);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Pattern linkPattern = Pattern.compile("^(kc-(.*?)://)(.*)");
            Matcher match = linkPattern.matcher(url);

            if (match.find() && match.group(1).length() > 0) // group 1 is the "kc-...://" scheme prefix
            {
                Norratia.Logger.info("Link of type kc-" + match.group(2) + " clicked.");
                if (match.group(2).equals("link"))
                {
                    try
                    {
                        Norratia.Logger.info("json: " + match.group(3));
                        // Group 3 must parse as a JSON object with a string url key. On failure
                        // the error is logged and no tab opens, but the click is still consumed.
                        JSONObject json = new JSONObject(match.group(3));
                        String urlString = json.getString("url");
                        TabContent newFragment = new TabContent();
                        Bundle bundle = new Bundle();
                        bundle.putString("url", urlString);
                        newFragment.setArguments(bundle);
                        activity.getTabFragmentManager().addToCurrentTab(newFragment);
                    }
                    catch (JSONException e)
                    {
                        Norratia.Logger.error("Error parsing json from create profile link.");
                        e.printStackTrace();
                    }
                }
                // Every kc- URL is consumed, including types other than link, so the WebView never
                // tries to load one.
                return true;
            }
            return false;
        }
    }

    /**
     * An AsyncTask class that handles creating a new profile and then handling the response
     */
    final class CreateProfileTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... strings)
        {
            // Stays null if the request throws before the body is read. A non-200 status returns
            // null even though a body was read.
            String result = null;
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            String username = strings[0];
            String password = strings[1];
            String emailAddress = strings[2];

            params.add(new BasicNameValuePair("username", username));
            params.add(new BasicNameValuePair("password", password));
            params.add(new BasicNameValuePair("email", emailAddress));

            // The values come from strings in the order submitProfile passes them: username,
            // password, email.
            HttpPost postRequest = ApiRequests.createFormPost("createUser", params);
            try
            {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                // Make the server call.
                HttpResponse response = httpClient.execute(postRequest);
                // Get the "Entity" from the response. For example, if it's JSON,
                // then this would be the string representing the result:
                HttpEntity entity = response.getEntity();
                // The body is read before the status check so that it can be logged when the
                // status is bad.
                result = EntityUtils.toString(entity, "utf-8");
                if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                {
                    Norratia.Logger.error("Bad status code " + response.getStatusLine().getStatusCode() + " in create profile task.");
                    Norratia.Logger.error("  responseString: " + result);

                    return null;
                }
            }
            catch(Exception ex)
            {
                Norratia.Logger.error("Error in create profile task.");
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String responseString)
        {
            // Hides the indicator that the confirm dialog showed, before any parsing, so it also
            // disappears on every error path.
            TabBuilder.hideProgress((ViewGroup) rootView.getParent());

            Norratia.Logger.info("in CreateProfileTask.onPostExecute(...)");
            try
            {
                // A null result from doInBackground is meant to end in the NullPointerException
                // handler below, which shows the generic error dialog.
                JSONObject obj = new JSONObject(responseString);

                // ApiRequests maps the error_code to a message and a group. The group picks the
                // field that shows the message, and any other group falls back to a generic
                // dialog.
                if(obj.has("error_code"))
                {
                    String errorCode = obj.getString("error_code");
                    String errorMessage = ApiRequests.getErrorString("createUser", errorCode);
                    String errorGroup = ApiRequests.getErrorGroup("createUser", errorCode);

                    if("username".equals(errorGroup))
                    {
                        usernameField.setError(errorMessage);
                    }
                    else if("password".equals(errorGroup))
                    {
                        passwordField.setError(errorMessage);
                    }
                    else if("email".equals(errorGroup))
                    {
                        emailField.setError(errorMessage);
                    }
                    else
                    {
                        Norratia.Logger.error("Unknown error group " + errorGroup + " for error code " + errorCode + " in response for create user task.");
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setNeutralButton(NorratiaUtils.getString("norratiaOk"), null);
                        builder.setTitle(NorratiaUtils.getString("norratiaProfileErrorTitle")).setMessage(NorratiaUtils.getString("norratiaProfileErrorMessage"));
                        builder.show();
                    }

                    return;
                }
                else
                {
                    // All four keys are read before anything is written, so a missing key throws
                    // JSONException and leaves the stored values unchanged. has_unclaimed_videos
                    // is read but not stored.
                    String email = obj.getString("email");
                    String username = obj.getString("username");
                    String userToken = obj.getString("user_token");
                    boolean unclaimedVideos = obj.getBoolean("has_unclaimed_videos");
                    SharedPreferences prefs = Norratia.getSharedPreferences();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("NorratiaEmail", email);
                    editor.putString("NorratiaUsername", username);
                    editor.putString("NorratiaUserToken", userToken);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background.
                    editor.apply();

                    InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Closes the soft keyboard that may still be open from the fields before the
                    // screen changes.
                    inputManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);

                    // Both screens are marked for reload before going back, so they can show the
                    // new account.
                    activity.getTabFragmentManager().registerReloadClass(ProfileFragment.class);
                    activity.getTabFragmentManager().registerReloadClass(PlaylistFragment.class);
                    activity.getTabFragmentManager().back();

                    // Check for unclaimed videos
                    if (unclaimedVideos)
                    {
                        // Shown on the activity's platform fragment manager after the tab has
                        // already gone back.
                        DialogFragment unclaimedInfoDialog = new UnclaimedVideosDialog();
                        unclaimedInfoDialog.show(activity.getFragmentManager(), null);
                    }
                }
            }
            catch(JSONException ex)
            {
                Norratia.Logger.error("Error parsing response from create user task.");
                ex.printStackTrace();
            }
            catch(NullPointerException ex)
            {
                Norratia.Logger.error("Null response string from create user task.");
                ex.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setNeutralButton(NorratiaUtils.getString("norratiaOk"), null);
                builder.setTitle(NorratiaUtils.getString("norratiaProfileErrorTitle")).setMessage(NorratiaUtils.getString("norratiaProfileErrorMessage"));
                builder.show();
            }
        }
    }

    /**
     * An AsyncTask class that handles validating a field with the server and then handling the response
     */
    final class ValidateFieldTask extends AsyncTask<String, Void, String>
    {
        /**
         * Either VAL_USERNAME or VAL_EMAIL. It picks both the server endpoint and the field that
         * receives the server's error.
         */
        private int validationType;
        private static final int VAL_USERNAME = 0;
        private static final int VAL_EMAIL = 1;

        ValidateFieldTask(int validationType)
        {
            this.validationType = validationType;
        }

        @Override
        protected String doInBackground(String... strings)
        {
            String result = null;
            String stringToValidate = strings[0];

            // Empty input makes no request and returns null, which onPostExecute only logs.
            if(stringToValidate.length() == 0)
            {
                return null;
            }

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            HttpPost postRequest;
            // Any other type is logged and returns null without a request.
            switch(validationType)
            {
                case VAL_USERNAME:
                    params.add(new BasicNameValuePair("username", stringToValidate));
                    postRequest = ApiRequests.createFormPost("validateUsernameUser", params);
                    break;
                case VAL_EMAIL:
                    params.add(new BasicNameValuePair("email", stringToValidate));
                    postRequest = ApiRequests.createFormPost("validateEmailUser", params);
                    break;
                default:
                    Norratia.Logger.error("No validate task type " + validationType + " for getting response.");
                    return null;
            }

            try
            {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                // Make the server call.
                HttpResponse response = httpClient.execute(postRequest);
                // Get the "Entity" from the response. For example, if it's JSON,
                // then this would be the string representing the result:
                HttpEntity entity = response.getEntity();
                // The body is read before the status check so that it can be logged when the
                // status is bad. A non-200 status returns null.
                result = EntityUtils.toString(entity, "utf-8");
                if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                {
                    Norratia.Logger.error("Bad status code " + response.getStatusLine().getStatusCode() + " in validate task.");
                    Norratia.Logger.error("  responseString: " + result);

                    return null;
                }
            }
            catch(Exception ex)
            {
                Norratia.Logger.error("Error in validate task.");
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String responseString)
        {
            try
            {
                JSONObject obj = new JSONObject(responseString);
                // Only replies with an error_code change the UI. Any other reply leaves the field
                // as it is, and the local check has already cleared its error.
                if(obj.has("error_code"))
                {
                    switch(validationType)
                    {
                        case ValidateFieldTask.VAL_USERNAME:
                            {
                                String errorMessage = ApiRequests.getErrorString("validateUsernameUser", obj.getString("error_code"));
                                usernameField.setError(errorMessage);
                            } break;
                        case ValidateFieldTask.VAL_EMAIL:
                            {
                                String errorMessage = ApiRequests.getErrorString("validateEmailUser", obj.getString("error_code"));
                                emailField.setError(errorMessage);
                            } break;
                        default:
                            Norratia.Logger.error("No validate task type " + validationType + " for parsing response.");
                            break;
                    }

                    return;
                }
            }
            catch(JSONException ex)
            {
                Norratia.Logger.error("Error parsing response from validate task.");
                ex.printStackTrace();
            }
            catch(NullPointerException ex)
            {
                // Null results from empty input, a bad status or a failed request are meant to end
                // here as a warning, with nothing shown to the user.
                Norratia.Logger.warn("Null response string from validate task.");
            }
        }
    }

    /**
     * Accepts an empty name or 5 to 15 characters. For example, "abc" (3) and a 16-character name
     * fail, while "" and "abcde" pass. It sets or clears the field error as a side effect and
     * returns whether the value is acceptable.
     */
    final boolean validateUsername(String username)
    {
        // If a username is present, its length must be 5 or more characters.
        if(username.length() < 5 && username.length() > 0)
        {
            usernameField.setError(NorratiaUtils.getString("norratiaUsernameMinCharacters"));
            return false;
        }
        // If a username is present, its length must be 15 or fewer characters.
        else if(username.length() >= 16)
        {
            usernameField.setError(NorratiaUtils.getString("norratiaUsernameMaxCharacters"));
            return false;
        }

        usernameField.setError(null);
        return true;
    }

    /**
     * Accepts an empty password or 6 to 30 characters. For example, "12345" fails the minimum and
     * a 31-character password fails the maximum. It sets or clears the field error and returns the
     * result.
     */
    final boolean validatePassword(String password)
    {
        // If a password is present, it must be 6 or more characters.
        if(password.length() < 6 && password.length() > 0)
        {
            passwordField.setError(NorratiaUtils.getString("norratiaPasswordMinCharacters"));
            return false;
        }
        // If a password is present, it must be 30 or fewer characters.
        else if(password.length() >= 31)
        {
            passwordField.setError(NorratiaUtils.getString("norratiaPasswordMaxCharacters"));
            return false;
        }

        passwordField.setError(null);
        return true;
    }

    /**
     * An empty address passes, because emptiness is left to submitProfile. Any other address must
     * match Patterns.EMAIL_ADDRESS in full.
     */
    final boolean validateEmail(String emailAddress)
    {
        // If an email address is present, it must be valid.
        if(emailAddress.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches())
        {
            emailField.setError(NorratiaUtils.getString("norratiaEmailInvalid"));
            return false;
        }

        emailField.setError(null);
        return true;
    }

    final void submitProfile(final String username, final String password, final String emailAddress)
    {
        boolean submit = true;

        // Each validator runs whatever the earlier results were, so all fields show their errors
        // at once and submit can only turn false. For example, username "abc" and email "x@" both
        // get errors while an empty password passes.
        submit = validateUsername(username) ? submit : false;
        submit = validatePassword(password) ? submit : false;
        submit = validateEmail(emailAddress) ? submit : false;

        // Emptiness is checked only after all format checks pass, and each empty field gets its
        // own "enter" message.
        if(submit) // Check for empty fields
        {
            if(username.length() == 0)
            {
                usernameField.setError(NorratiaUtils.getString("norratiaUsernameEnter"));
                submit = false;
            }
            if(password.length() == 0)
            {
                passwordField.setError(NorratiaUtils.getString("norratiaPasswordEnter"));
                submit = false;
            }
            if(emailAddress.length() == 0)
            {
                emailField.setError(NorratiaUtils.getString("norratiaEmailEnter"));
                submit = false;
            }
        }

        if(!submit)
        {
            return;
        }

        String message = NorratiaUtils.getString("norratiaEmailEntered");
        // Every "%@" in the confirmation text is replaced with the entered address.
        message = message.replace("%@", emailAddress);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(NorratiaUtils.getString("norratiaYes"), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Check for network connectivity
                    if (!NorratiaUtils.isNetworkAvailable())
                    {
                        DialogFragment fragment = new NoInternetDialog();
                        fragment.show(activity.getFragmentManager(), null);
                        return;
                    }

                    // Show loading icon
                    TabBuilder.showProgress((ViewGroup) rootView.getParent());

                    // The arguments must stay in username, password, email order to match
                    // doInBackground.
                    new CreateProfileTask().execute(username, password, emailAddress);
                }
            }).setNegativeButton(NorratiaUtils.getString("norratiaNo"), null)
              .setTitle(NorratiaUtils.getString("norratiaEmailCorrect")).setMessage(message);
        builder.show();
    }
}
