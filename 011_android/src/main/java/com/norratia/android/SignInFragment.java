/*
 * Shows the sign-in screen and submits the entered credentials to the loginUser API on a
 * background task. Clicking sign-in or pressing Done checks both fields, then starts a SignInTask
 * whose result comes back on the main thread. There, success stores the account details in shared
 * preferences, resets the feed, account and player screens and pops this one, while errors raise a
 * dialog. A web view renders the forgot-password link, and its client turns that link into a
 * pushed ForgotPasswordFragment. The fields are filled by onAttach and onCreateView, which must
 * run before any sign-in.
 */
package com.norratia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import lib.ui.core.fragment.BaseFragment;
import lib.ui.core.overlay.LoadingOverlay;

public final class SignInFragment extends BaseFragment {

	/**
	 * Intercepts links in the forgot-password web view instead of letting it navigate.
	 */
	final class ForgotPasswordLinkClient extends WebFragment.WebViewClient {
		private SignInFragment owner;
		
		ForgotPasswordLinkClient(SignInFragment owner) {
			this.owner = owner;
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			Pattern p = Pattern.compile("^(kc-(.*?)://)(.*)");
			Matcher m = p.matcher(url);
			if (m.find() && m.group(1).length() > 0) {
				Norratia.Logger.debug("Link of type kc-" + m.group(2) + " clicked.");
				if (m.group(2).equals("forgotpassword")) {
					ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
					owner.activity.getTabFragmentManager().pushFragment(forgotPasswordFragment);
				}
				// Any kc- link is consumed, even with an unknown type, so the web view never loads
				// it; other URLs return false and load normally.
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Takes (username, password) as its two parameters, sends the request off the main thread and
	 * handles the reply on the main thread.
	 */
	final class SignInTask extends AsyncTask<String, Void, String> {
		private SignInFragment owner;
		
		SignInTask() {
			owner = SignInFragment.this;
		}

		/**
		 * Returns the body only on status 200; any other status returns null. If an exception is
		 * thrown, it returns whatever body was read before it, which is null when execute itself
		 * fails.
		 */
		private static String requestSignIn(String... creds) {
			String username = creds[0];
			String password = creds[1];

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("email_or_username",
					username));
			nameValuePairs.add(new BasicNameValuePair("password", password));

			HttpPost request = ApiRequest.createPostRequest("loginUser",
					nameValuePairs);
			String responseString = null;
			try {
				HttpResponse response = new DefaultHttpClient().execute(request);
				responseString = EntityUtils
						.toString(response.getEntity(), "utf-8");
				if (response.getStatusLine().getStatusCode() == 200) {
					return responseString;
				} else {
					Norratia.Logger.error("Bad status code "
							+ response.getStatusLine().getStatusCode()
							+ " in sign in task.");
					Norratia.Logger.error("  responseString: " + responseString);
					return null;
				}
			} catch (Exception e) {
				Norratia.Logger.error("Error in sign in task.");
				e.printStackTrace();
			}
			return responseString;
		}

		@Override
		protected final void onPostExecute(String responseStr) {
			// Dismiss the loading overlay.
			LoadingOverlay.hide((ViewGroup) owner.rootView.getParent());
			String responseString = (String) responseStr;

			Norratia.Logger.debug("in CreateProfileTask.onPostExecute(...)");
			// The response carries the user token, so only its presence is logged.
			Norratia.Logger.debug("    responseString received: " + (responseString != null));

			try {

				// A body without an error_code key counts as success; if one of the four fields
				// below is missing, getString or getBoolean throws JSONException, which is only
				// logged.
				JSONObject response = new JSONObject(responseString);
				if (!response.has("error_code")) {
					String email = response.getString("email");
					String username = response.getString("username");
					String userToken = response.getString("user_token");
					boolean unclaimedVideos = response.getBoolean("has_unclaimed_videos");

					SharedPreferences prefs = Norratia.getSharedPreferences();
					prefs.edit()
						 .putString("NorratiaEmail", email)
						 .putString("NorratiaUsername", username)
						 .putString("NorratiaUserToken", userToken)
						 .apply();

					// Hides the keyboard before leaving the screen, using the password field's
					// window token.
					InputMethodManager imm = (InputMethodManager) owner.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(owner.passwordField.getWindowToken(), 0);

					// The three screens are reset before this fragment is popped off the current
					// tab.
					owner.activity.getTabFragmentManager().resetFragment(FeedFragment.class);
					owner.activity.getTabFragmentManager().resetFragment(AccountSettingsFragment.class);
					owner.activity.getTabFragmentManager().resetFragment(PlayerFragment.class);
					owner.activity.getTabFragmentManager().popFragment();
					
					// The extra dialog appears only when the server reports unclaimed videos, on
					// top of the screen left after the pop.
					if (unclaimedVideos) {
						DialogFragment newFragment = new UnclaimedVideosDialog();
						newFragment.show(owner.activity.getFragmentManager(), null);
					}

				} else {
					// Error
					String errorCode = response.getString("error_code");
					// The error code is mapped to a key; only the "login" key shows a dialog, and
					// any other key leaves the user with no feedback beyond the hidden overlay.
					String errorKey = ApiRequest.getErrorKey("loginUser",
							errorCode);
					if ("login".equals(errorKey)) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								owner.getHostActivity())
								.setNeutralButton(
										Norratia.getString("norratiaOk"), null)
								.setTitle(
										Norratia.getString("norratiaSignInError"))
								.setMessage(
										ApiRequest.getErrorMessage(
												"loginUser", errorCode));
						alertDialogBuilder.show();
					}
				}
			} catch (JSONException e) {
				Norratia.Logger.error("Error parsing response from sign in task.");
				e.printStackTrace();
			} catch (NullPointerException e) {
				Norratia.Logger.error("Null response string from sign in task.");
				e.printStackTrace();
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						owner.getHostActivity())
						.setNeutralButton(Norratia.getString("norratiaOk"), null)
						.setTitle(Norratia.getString("norratiaSignInError"));
				alertDialogBuilder.show();
			}
		}

		@Override
		protected final String doInBackground(String... creds) {
			// Runs on a worker thread; the returned string, possibly null, is passed to
			// onPostExecute.
			return requestSignIn(creds);
		}
	}

	/**
	 * Set in onAttach; used for the tab fragment manager, the fragment manager and the input
	 * service.
	 */
	private NorratiaActivity activity;
	private EditText usernameField;
	private EditText passwordField;
	private Button signInButton;
	/**
	 * Its parent is the container that the loading overlay is shown on and hidden from.
	 */
	private View rootView;

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails unless the host is a NorratiaActivity.
		this.activity = (NorratiaActivity) activity;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(Norratia.getResourceIdByName("layout",
				"z_norratia_fragment_sign_in"), container, false);
		CustomWebView webView = (CustomWebView) rootView.findViewById(Norratia
				.getResourceIdByName("id", "forgotPassword"));
		webView.setWebViewClient(new ForgotPasswordLinkClient(this));
		webView.setBackgroundColor(Norratia
				.getColorByName("norratiaActivityBackground"));
		String forgotPasswordString = Norratia.getString("norratiaForgotYourPassword");
		// The link's href uses the kc-forgotpassword scheme that ForgotPasswordLinkClient
		// recognizes; the page is loaded from data with no base URL.
		webView.getWebView().loadDataWithBaseURL(null,
				"<html><body style=\""
						+ "background-color : transparent;"
						+ "color: white;"
						+ "font-family: 'Helvetica Neue', sans-serif;"
						+ "text-align: center;"
						+ "font-weight : light;"
						+ "font-size : 12px;"
						+ "-webkit-touch-callout: none;"
						+ "-webkit-user-select: none;"
						+ "\"><a style=\"color : #8c8f91;\" href=\"kc-forgotpassword://{}\">"
						+ forgotPasswordString + "</a></body>" + "</html>",
				"text/html", "UTF-8", null);
		usernameField = (EditText) rootView.findViewById(Norratia
				.getResourceIdByName("id", "username"));
		passwordField = (EditText) rootView.findViewById(Norratia
				.getResourceIdByName("id", "password"));
		// Pressing Done on the keyboard signs in the same way as the button. Returning true
		// consumes every editor action, not only Done.
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public final boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String username = usernameField.getText().toString();
					String password = passwordField.getText().toString();

					signIn(username, password);
				}
				return true;
			}
		});
		signInButton = (Button) rootView.findViewById(Norratia
				.getResourceIdByName("id", "signIn"));
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				String username = usernameField.getText().toString();
				String password = passwordField.getText().toString();

				signIn(username, password);
			}
		});
		return rootView;
	}

	/**
	 * Both fields are checked before returning, so an empty username and an empty password each
	 * get their own error at once. Input is not trimmed, so a single space passes the check.
	 */
	public final void signIn(String username, String password) {
		boolean readyForSignIn = true;
		if (username.length() == 0) {
			usernameField.setError(Norratia.getString("norratiaUsernameEnter"));
			readyForSignIn = false;
		}
		if (password.length() == 0) {
			passwordField.setError(Norratia.getString("norratiaPasswordEnter"));
			readyForSignIn = false;
		}
		if (readyForSignIn) {

			if (LoadingOverlay.isShowing()) {
				// Send request. When response returns, hide overlay.
				LoadingOverlay.show((ViewGroup) rootView.getParent());
				new SignInTask().execute(username, password);
			} else {
				// When the overlay check fails, no request is sent and a SignInRequiredDialog is
				// shown instead.
				SignInRequiredDialog signInDialog = new SignInRequiredDialog();
				signInDialog.show(this.activity.getFragmentManager(), null);
			}
		}
	}
}
