/*
 * Shows a sign-in form and runs its login request. The button and the keyboard Done action both
 * call attemptSignIn, which checks the fields and the network, shows a progress indicator on the
 * parent of rootView and starts SignInTask. SignInTask posts the credentials off the UI thread. It
 * then hides the progress and either shows an error dialog or stores the account and pops this
 * screen through the activity's TabFragmentManager. onAttach and onCreateView must run before
 * attemptSignIn, which reads activity and rootView.
 */
package com.norratia.android;

import android.app.Activity;
import android.app.AlertDialog;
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

import thirdparty.support.app.fragment.BaseFragment;
import thirdparty.support.app.util.NetworkUtils;

public final class SignInFragment extends BaseFragment
{
	private EditText usernameField;
	private EditText passwordField;
	private Button signInButton;
	private NorratiaActivity activity;
	private View rootView;

	@Override
	public final void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast fails with ClassCastException if this fragment is attached to any activity
		// other than a NorratiaActivity, because the tab manager is reached through it.
		this.activity = (NorratiaActivity)activity;

	}



	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(Norratia.getResourceIdByName("layout", "z_norratia_fragment_sign_in"), container, false);
		CustomWebView forgotPasswordWebview = (CustomWebView)rootView.findViewById(Norratia.getResourceIdByName("id", "forgotPassword"));
		forgotPasswordWebview.setWebViewClient(new LinkClickHandler());
		forgotPasswordWebview.setBackgroundColor(Norratia.getColor2("norratiaActivityBackground"));
		// The link uses the kc-forgotpassword scheme so that LinkClickHandler catches the tap
		// instead of the web view loading it; the transparent body lets the background colour set
		// just above show through.
		String html = "<html><body style=\""
				+ "background-color : transparent;"
				+ "color: white;"
				+ "font-family: 'Helvetica Neue', sans-serif;"
				+ "text-align: center;"
				+ "font-weight : light;"
				+ "font-size : 12px;"
				+ "-webkit-touch-callout: none;"
				+ "-webkit-user-select: none;"
				+ "\">"
				+ "<a style=\"color : #8c8f91;\" href=\"kc-forgotpassword://{}\">"
				+ Norratia.getString("norratiaForgotYourPassword")
				+ "</a></body>"
				+ "</html>";
		forgotPasswordWebview.getWebView().loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

		usernameField = (EditText)rootView.findViewById(Norratia.getResourceIdByName("id", "username"));
		passwordField = (EditText)rootView.findViewById(Norratia.getResourceIdByName("id", "password"));
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					String username = usernameField.getText().toString();
					String password = passwordField.getText().toString();
					attemptSignIn(username, password);
				}

				// Returning true for every action, not only Done, marks each editor action on the
				// password field as handled.
				return true;
			}
		});

		signInButton = (Button)rootView.findViewById(Norratia.getResourceIdByName("id", "signIn"));
		signInButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String username = usernameField.getText().toString();
				String password = passwordField.getText().toString();
				attemptSignIn(username, password);
			}
		});

		return rootView;
	}



	/**
	 * The two empty-field checks run independently, so both errors can show at once. A field
	 * holding only spaces counts as filled because only its length is tested.
	 */
	public final void attemptSignIn(String username, String password)
	{
		// Validate input
		boolean validText = true;
		if (username.length() == 0)
		{
			// The user didn't enter anything
			usernameField.setError(Norratia.getString("norratiaUsernameEnter"));
			validText = false;
		}
		if (password.length() == 0)
		{
			// The user didn't enter anything
			passwordField.setError(Norratia.getString("norratiaPasswordEnter"));
			validText = false;
		}

		if (validText)
		{
			// Check if the network is available
			if (!NetworkUtils.isNetworkAvailable(activity))
			{
				NetworkErrorDialog networkErrorDialog = new NetworkErrorDialog();
				networkErrorDialog.show(activity.getFragmentManager(), null);
				return;
			}

			ViewGroup container = (ViewGroup)rootView.getParent();
			NetworkUtils.showProgress(container);

			// execute passes the values in order, so requestLogin reads the username from
			// strings[0] and the password from strings[1].
			SignInTask signInTask = new SignInTask();
			signInTask.execute(username, password);
		}
	}




	final class LinkClickHandler extends WebViewHelpers.WebViewClientBase
	{
		private SignInFragment fragment;

		LinkClickHandler()
		{
			this.fragment = SignInFragment.this;
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Tap on links
			String patternString = "^(kc-(.*?)://)(.*)";
			Pattern pattern = Pattern.compile(patternString);
			Matcher matcher = pattern.matcher(url);

			if (matcher.find() && matcher.group(1).length() > 0)
			{
				// This is a Norratia internal link
				Norratia.NorratiaLog.verbose("Link of type kc-" + matcher.group(2) + " clicked.");

				// Any kc- link returns true, so the web view never navigates to it, but only
				// forgotpassword opens a screen; other kc- types are just logged. URLs without the
				// kc- prefix return false and the web view loads them itself.
				if (matcher.group(2).equals("forgotpassword"))
				{
					ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
					fragment.activity.getTabFragmentManager().addToCurrentTab(forgotPasswordFragment);
				}
				return true;
			}

			return false;
		}
	}



	/**
	 * Runs requestLogin on a background thread and handles its result on the UI thread, reaching
	 * the views and activity through the enclosing fragment.
	 */
	final class SignInTask extends AsyncTask<String, Void, String>
	{
		private SignInFragment fragment;

		SignInTask()
		{
			this.fragment = SignInFragment.this;
		}

		@Override
		protected String doInBackground(String... strings)
		{
			return requestLogin(strings);
		}


		/**
		 * Returns the body for status 200 and null for any other status. After an exception it
		 * returns whatever body was already read, which is null if the request or the read failed.
		 */
		private String requestLogin(String... strings)
		{
			String username = strings[0];
			String password = strings[1];

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("email_or_username", username));
			nameValuePairs.add(new BasicNameValuePair("password", password));

			HttpPost request = ApiRequests.createFormPost("loginUser", nameValuePairs);
			String responseString = null;
			try
			{
				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(request);
				HttpEntity entity = response.getEntity();
				// The body is read before the status is checked so that a failed request can log
				// the server's reply.
				responseString = EntityUtils.toString(entity, "utf-8");

				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				{
					Norratia.NorratiaLog.error("Bad status code " + response.getStatusLine().getStatusCode() + " in sign in task.");
					Norratia.NorratiaLog.error("  responseString: " + responseString);
					return null;
				}
			}
			catch (Exception e)
			{
				Norratia.NorratiaLog.error("Error in sign in task.");
				e.printStackTrace();
			}

			return responseString;
		}


		@Override
		protected void onPostExecute(String responseString)
		{
			// Hiding the progress first removes it on every outcome, including the error and
			// parse-failure branches below.
			ViewGroup container = (ViewGroup)fragment.rootView.getParent();
			NetworkUtils.hideProgress(container);

			Norratia.NorratiaLog.verbose("in CreateProfileTask.onPostExecute(...)");
			// The response carries the user token, so only its presence is logged
			Norratia.NorratiaLog.verbose("    responseString received: " + (responseString != null));

			// A null responseString makes parsing fail with a NullPointerException. The last catch
			// handles it and shows a sign-in error dialog with a title and no message.
			try
			{
				// Try to parse the JSON
				JSONObject jsonObject = new JSONObject(responseString);

				if (jsonObject.has("error_code"))
				{
					String errorCode = jsonObject.getString("error_code");
					// Only error codes that ApiRequests puts in the login group for loginUser get
					// a dialog; any other error code returns silently and leaves the form as it
					// is.
					if ("login".equals(ApiRequests.getErrorGroup("loginUser", errorCode)))
					{
						// Display an error dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
						builder.setNeutralButton(Norratia.getString("norratiaOk"), null);
						builder.setTitle(Norratia.getString("norratiaSignInError"));
						builder.setMessage(ApiRequests.getErrorString("loginUser", errorCode));
						builder.show();
					}
					return;
				}

				// All four values are read before anything is stored, so a response missing any of
				// them throws JSONException and nothing is saved.
				String email = jsonObject.getString("email");
				String username = jsonObject.getString("username");
				String userToken = jsonObject.getString("user_token");
				boolean hasUnclaimedVideos = jsonObject.getBoolean("has_unclaimed_videos");

				SharedPreferences sharedPreferences = Norratia.getSharedPreferences();
				// apply updates the preferences in memory at once and writes them to disk in the
				// background.
				sharedPreferences.edit().putString("NorratiaEmail", email)
						.putString("NorratiaUsername", username)
						.putString("NorratiaUserToken", userToken)
						.apply();

				// Hide the keyboard
				InputMethodManager inputMethodManager = (InputMethodManager)fragment.activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(fragment.passwordField.getWindowToken(), 0);

				// Mark the affected tabs for reload and go back
				fragment.activity.getTabFragmentManager().markForReload(AccountTabFragment.class);
				fragment.activity.getTabFragmentManager().markForReload(FeedTabFragment.class);
				fragment.activity.getTabFragmentManager().markForReload(PlaylistFragment.class);
				// back() pops this fragment. If the fragment it reveals has one of the marked
				// classes, back() calls that fragment's public reload method and clears the mark.
				fragment.activity.getTabFragmentManager().back();

				// Display a dialog showing that the user has unclaimed videos
				if (hasUnclaimedVideos)
				{
					// Shown through the activity's fragment manager because back() has just
					// removed this fragment.
					UnclaimedVideosDialog unclaimedVideosDialog = new UnclaimedVideosDialog();
					unclaimedVideosDialog.show(fragment.activity.getFragmentManager(), null);
				}
			}
			catch (JSONException e)
			{
				// A malformed body or a missing key is only logged, with no dialog; the progress
				// is already hidden.
				Norratia.NorratiaLog.error("Error parsing response from sign in task.");
				e.printStackTrace();
			}
			catch (NullPointerException e)
			{
				Norratia.NorratiaLog.error("Null response string from sign in task.");
				e.printStackTrace();
				AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
				builder.setNeutralButton(Norratia.getString("norratiaOk"), null);
				builder.setTitle(Norratia.getString("norratiaSignInError"));
				builder.show();
			}
		}
	}
}
