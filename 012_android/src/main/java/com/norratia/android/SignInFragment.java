/*
 * Sign-in screen: both the Sign In button and the keyboard Done action on the password field call
 * signIn. It checks that neither field is empty and that the network is up, shows a progress
 * indicator on the root view's parent, and starts SignInTask. The task posts the credentials to
 * the "loginUser" request on a background thread. On the UI thread, success stores the account
 * data in shared preferences, marks three fragment classes for reload and pops this screen off the
 * tab stack, while failures end in a dialog or a log line. LinkWebViewClient intercepts the
 * "forgot password" link in the embedded web view and pushes a ForgotPasswordFragment onto the
 * current tab.
 */
package com.norratia.android;

import android.app.Activity;
import android.app.AlertDialog;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.app.Fragment;
import app.util.NorratiaUtils;
import com.norratia.android.ui.util.TabBuilder;

public final class SignInFragment extends Fragment {
   /**
    * Set in onAttach; the cast there means the host activity must be a NorratiaActivity or
    * attaching throws ClassCastException.
    */
   private NorratiaActivity activity;
   private View rootView;
   private EditText usernameField;
   private EditText passwordField;
   private Button signInButton;

   public SignInFragment() {
   }

   @Override
   public final void onAttach(Activity attachedActivity) {
      super.onAttach(attachedActivity);
      this.activity = (NorratiaActivity)attachedActivity;
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view;
      ClickCorrectWebView forgotPasswordView;
      (forgotPasswordView = (ClickCorrectWebView)(view = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_sign_in"), container, false)).findViewById(NorratiaUtils.getResourceId("id", "forgotPassword"))).setWebViewClient(new SignInFragment.LinkWebViewClient());
      // The HTML body below is transparent, so this colour is what shows behind the link text.
      forgotPasswordView.setBackgroundColor(NorratiaUtils.getColor("norratiaActivityBackground"));
      // The href uses the kc- scheme so that LinkWebViewClient catches the tap; its
      // "forgotpassword" part is the type it matches on.
      String html = "<html><body style=\"" + "background-color : transparent;" + "color: white;" + "font-family: 'Helvetica Neue', sans-serif;" + "text-align: center;" + "font-weight : light;" + "font-size : 12px;" + "-webkit-touch-callout: none;" + "-webkit-user-select: none;" + "\"><a style=\"color : #8c8f91;\" href=\"kc-forgotpassword://{}\">" + NorratiaUtils.getString("norratiaForgotYourPassword") + "</a></body>" + "</html>";
      forgotPasswordView.getWebView().loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
      this.rootView = view;
      this.usernameField = (EditText)this.rootView.findViewById(NorratiaUtils.getResourceId("id", "username"));
      this.passwordField = (EditText)this.rootView.findViewById(NorratiaUtils.getResourceId("id", "password"));
      // Returns true for every action id, so the listener consumes other editor actions as well,
      // but only Done submits the form.
      this.passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            if(actionId == EditorInfo.IME_ACTION_DONE) {
               String username = SignInFragment.this.usernameField.getText().toString();
               String password = SignInFragment.this.passwordField.getText().toString();
               SignInFragment.this.signIn(username, password);
            }

            return true;
         }
      });
      this.signInButton = (Button)this.rootView.findViewById(NorratiaUtils.getResourceId("id", "signIn"));
      this.signInButton.setOnClickListener(new View.OnClickListener() {
         public final void onClick(View clickedView) {
            String username = SignInFragment.this.usernameField.getText().toString();
            String password = SignInFragment.this.passwordField.getText().toString();
            SignInFragment.this.signIn(username, password);
         }
      });
      return this.rootView;
   }

   /**
    * Both fields are checked before returning, so both error markers can show at once; only an
    * empty length fails, so a value of spaces passes.
    */
   public final void signIn(String username, String password) {
      boolean valid = true;
      if(username.length() == 0) {
         this.usernameField.setError(NorratiaUtils.getString("norratiaUsernameEnter"));
         valid = false;
      }

      if(password.length() == 0) {
         this.passwordField.setError(NorratiaUtils.getString("norratiaPasswordEnter"));
         valid = false;
      }

      if(valid) {
         // The no-network dialog goes through the platform fragment manager of the activity, not
         // the support one.
         if(!NorratiaUtils.isNetworkAvailable()) {
            (new NoInternetDialog()).show(this.activity.getFragmentManager(), (String)null);
         } else {
            ViewGroup parent;
            // The same parent view is passed to hideProgress in onPostExecute, so the spinner
            // stays up until the request finishes either way.
            TabBuilder.showProgress(parent = (ViewGroup)this.rootView.getParent());
            (new SignInFragment.SignInTask()).execute(new String[]{username, password});
         }
      }
   }

   final class LinkWebViewClient extends TabContent.PageLoadClient {
      private SignInFragment owner;

      LinkWebViewClient() {
         super();
         this.owner = SignInFragment.this;
      }

      @Override
      public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
         Pattern pattern;
         Matcher matcher;
         if((matcher = (pattern = Pattern.compile("^(kc-(.*?)://)(.*)")).matcher(url)).find() && matcher.group(1).length() > 0) {
            Norratia.Logger.info("Link of type kc-" + matcher.group(2) + " clicked.");
            if(matcher.group(2).equals("forgotpassword")) {
               ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
               this.owner.activity.getTabFragmentManager().addToCurrentTab(forgotPasswordFragment);
            }

            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Runs requestLogin off the UI thread and handles its result in onPostExecute; credentials
    * arrive as a two-element array of username then password.
    */
   final class SignInTask extends AsyncTask<String, Void, String> {
      private SignInFragment owner;

      SignInTask() {
         super();
         this.owner = SignInFragment.this;
      }

      /**
       * Returns the response body for status 200 and null for any other status; if execute or
       * reading the body throws, responseString is still null, so that path also returns null.
       */
      private String requestLogin(String... credentials) {
         String username = credentials[0];
         String password = credentials[1];
         ArrayList params;
         (params = new ArrayList()).add(new BasicNameValuePair("email_or_username", username));
         params.add(new BasicNameValuePair("password", password));
         // The form holds the email_or_username and password pairs built above.
         HttpPost post = ApiRequests.createFormPost("loginUser", params);
         String responseString = null;

         try {
            HttpResponse response;
            // The body is read before the status check, so a failing response can still be logged
            // in full.
            String body = EntityUtils.toString((response = (new DefaultHttpClient()).execute(post)).getEntity(), "utf-8");
            responseString = body;
            if(response.getStatusLine().getStatusCode() != 200) {
               Norratia.Logger.error("Bad status code " + response.getStatusLine().getStatusCode() + " in sign in task.");
               Norratia.Logger.error("  responseString: " + body);
               return null;
            }
         } catch (Exception e) {
            Norratia.Logger.error("Error in sign in task.");
            e.printStackTrace();
         }

         return responseString;
      }

      /**
       * Runs on the UI thread, so it may touch the fragment's views and activity directly.
       */
      protected final void onPostExecute(String responseString) {
         ViewGroup parent;
         TabBuilder.hideProgress(parent = (ViewGroup)this.owner.rootView.getParent());
         Norratia.Logger.info("in CreateProfileTask.onPostExecute(...)");

         try {
            // A null responseString makes this constructor throw, and that is caught as
            // NullPointerException below, which shows a sign-in error dialog. For unparsable JSON,
            // the user sees nothing but the hidden spinner.
            JSONObject json = new JSONObject(responseString);
            // A response without error_code counts as success. If any of the four fields below is
            // missing, getString or getBoolean throws JSONException before anything is written, so
            // preferences are never saved half-filled.
            if(!json.has("error_code")) {
               String email = json.getString("email");
               String username = json.getString("username");
               String userToken = json.getString("user_token");
               boolean hasUnclaimedVideos = json.getBoolean("has_unclaimed_videos");
               SharedPreferences preferences = Norratia.getSharedPreferences();
               SharedPreferences.Editor editor;
               (editor = preferences.edit()).putString("NorratiaEmail", email);
               editor.putString("NorratiaUsername", username);
               editor.putString("NorratiaUserToken", userToken);
               // apply writes the three values to disk asynchronously; in-memory reads of the
               // preferences see them at once.
               editor.apply();
               InputMethodManager inputMethodManager;
               (inputMethodManager = (InputMethodManager)this.owner.activity.getSystemService("input_method")).hideSoftInputFromWindow(this.owner.passwordField.getWindowToken(), 0);
               // Each registered class gets its reload method called once, the next time
               // TabFragmentManager.back uncovers an instance of that class.
               this.owner.activity.getTabFragmentManager().registerReloadClass(ProfileFragment.class);
               this.owner.activity.getTabFragmentManager().registerReloadClass(SettingsFragment.class);
               this.owner.activity.getTabFragmentManager().registerReloadClass(PlaylistFragment.class);
               // Pops this sign-in fragment off the current tab's stack.
               this.owner.activity.getTabFragmentManager().back();
               if(hasUnclaimedVideos) {
                  UnclaimedVideosDialog dialog;
                  (dialog = new UnclaimedVideosDialog()).show(this.owner.activity.getFragmentManager(), (String)null);
               }

               return;
            }

            // Only error codes in the "login" group get a dialog; any other error code ends with
            // no message beyond the hidden progress indicator.
            String errorCode = json.getString("error_code");
            if("login".equals(ApiRequests.getErrorGroup("loginUser", errorCode))) {
               AlertDialog.Builder builder;
               (builder = new AlertDialog.Builder(this.owner.getActivity())).setNeutralButton(NorratiaUtils.getString("norratiaOk"), null).setTitle(NorratiaUtils.getString("norratiaSignInError")).setMessage(ApiRequests.getErrorString("loginUser", errorCode));
               builder.show();
            }
         } catch (JSONException e) {
            Norratia.Logger.error("Error parsing response from sign in task.");
            e.printStackTrace();
         } catch (NullPointerException e) {
            Norratia.Logger.error("Null response string from sign in task.");
            e.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.getActivity());
            builder.setNeutralButton(NorratiaUtils.getString("norratiaOk"), null).setTitle(NorratiaUtils.getString("norratiaSignInError"));
            builder.show();
         }
      }

      /**
       * Returns requestLogin's result unchanged, so null means failure to onPostExecute.
       */
      protected final String doInBackground(String... credentials) {
         return requestLogin(credentials);
      }
   }
}
