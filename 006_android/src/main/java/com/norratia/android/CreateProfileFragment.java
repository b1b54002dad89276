/*
 * Runs a sign-up form with username, password and email fields, plus a web view that shows the
 * agreement text with in-app links, and creates the account on the server. Each field is checked
 * locally when it loses focus, and username and email are then sent to the server by ValidateTask,
 * whose error codes become field errors. The create button or the keyboard's done action calls
 * submitProfile, which rechecks every field, asks the user to confirm the email and on yes starts
 * CreateUserTask. A successful reply is stored in shared preferences, the profile and playlist
 * tabs are reloaded and the tab stack goes back one step.
 */
package com.norratia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateProfileFragment extends a.a.a.a.e
{
	/**
	 * Set in onAttach; the link client and CreateUserTask use it to reach the tab fragment
	 * manager, the fragment manager and the input method service.
	 */
	private NorratiaActivity norratiaActivity;

	private View rootView;
	private EditText usernameField, passwordField, emailField;
	private Button createButton;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host activity must be a NorratiaActivity; any other activity fails this cast when the
		// fragment attaches.
		norratiaActivity = (NorratiaActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(Norratia.getResourceIdByName("layout", "z_norratia_fragment_create_profile"), container, false);
		
		ClickCorrectWebView privacyAndTerms = (ClickCorrectWebView) rootView.findViewById(Norratia.getResourceIdByName("id", "privacyAndTerms"));
		privacyAndTerms.setWebViewClient(new LinkWebViewClient());
		privacyAndTerms.setBackgroundColor(Norratia.getColor2("norratiaCreateProfileBackground"));
		// Returning true consumes every touch event, so the web view's own touch handling never
		// runs. DOWN and MOVE are turned into performClick calls, and what a click then does
		// depends on ClickCorrectWebView.
		privacyAndTerms.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				switch (motionEvent.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					view.performClick();
					break;
				case MotionEvent.ACTION_MOVE:
					view.performClick();
					break;
				}
				return true;
			}
		});
		
		String body = Norratia.getString("norratiaAgreementBlurb");
		String strPrivacy = Norratia.getString("norratiaPrivacyPolicy");
		String strTos = Norratia.getString("norratiaTermsOfService");
		// These anchors use the kc-link scheme with a JSON body, which LinkWebViewClient parses
		// instead of letting the web view navigate.
		String replacementPrivacy = "<a style=\"color : white;\" href=\"kc-link://{url:'https://www.videoapp.example/privacy/'}\">" + strPrivacy + "</a>";
		String replacementTos = "<a style=\"color : white;\" href=\"kc-link://{url:'https://www.videoapp.example/tos/'}\">" + strTos + "</a>";
		
		String style = "background-color : transparent;"
				+ "color: white;"
				+ "font-family: 'Helvetica Neue', sans-serif;"
				+ "text-align: center;"
				+ "font-weight : light;"
				+ "font-size : 12px;"
				+ "-webkit-touch-callout: none;"
				+ "-webkit-user-select: none;";
		
		// The replace only adds a link where the blurb contains the exact localized link text; if
		// the blurb lacks it, that text gets no anchor.
		String html = body.replace(strPrivacy, replacementPrivacy);
		html = html.replace(strTos, replacementTos);
		html = "<html><body style=\"" + style + "\">" + html + "</body></html>";
		
		privacyAndTerms.loadData(html, "text/html; charset=utf-8", "utf-8");

		usernameField = (EditText) rootView.findViewById(Norratia.getResourceIdByName("id", "username"));
		usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View view, boolean hasFocus)
			{
				// Checks run only when focus leaves the field. The server check starts only if the
				// local check passes and the device is connected; offline, only the local result
				// is shown.
				if (!hasFocus)
				{
					String username = usernameField.getText().toString();
					if (validateUsername(username))
					{
						if (Connectivity.isConnected(getActivity()))
						{
							// Clears any earlier server error before the new request. An empty
							// username passes validateUsername, but ValidateTask sends nothing for
							// it.
							usernameField.setError(null);
							ValidateTask task = new ValidateTask(ValidateTask.USERNAME);
							task.execute(username);
						}
					}
				}
			}
		});

		passwordField = (EditText) rootView.findViewById(Norratia.getResourceIdByName("id", "password"));
		passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View view, boolean hasFocus)
			{
				if (!hasFocus)
				{
					String password = passwordField.getText().toString();
					// Password has no server check, only the local length rule.
					validatePassword(password);
				}
			}
		});

		emailField = (EditText) rootView.findViewById(Norratia.getResourceIdByName("id", "email"));
		emailField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View view, boolean hasFocus)
			{
				if (!hasFocus)
				{
					String email = emailField.getText().toString();
					if (validateEmail(email))
					{
						if (Connectivity.isConnected(getActivity()))
						{
							ValidateTask task = new ValidateTask(ValidateTask.EMAIL);
							task.execute(email);
						}
					}
				}
			}
		});
		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent e)
			{
				// Only the done action acts. The event is consumed in every case, and an invalid
				// email stops the submit early; submitProfile then rechecks all three fields
				// anyway.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					String username = usernameField.getText().toString();
					String password = passwordField.getText().toString();
					String email = emailField.getText().toString();
					if (!validateEmail(email)) return true;

					submitProfile(username, password, email);
				}
				return true;
			}
		});

		createButton = (Button) rootView.findViewById(Norratia.getResourceIdByName("id", "createProfile"));
		createButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String username = usernameField.getText().toString();
				String password = passwordField.getText().toString();
				String email = emailField.getText().toString();
				submitProfile(username, password, email);
			}
		});
		
		return rootView;
	}
	
	final class LinkWebViewClient extends WebViewClient
	{
		private CreateProfileFragment profileFragment;
		
		LinkWebViewClient()
		{
			profileFragment = CreateProfileFragment.this;
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Removes the loading indicator once the agreement HTML has been rendered.
			WaitingProgressBarMarshal.removeFrom(view);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Pattern pattern = Pattern.compile("^(kc-(.*?)://)(.*)");
			Matcher matcher = pattern.matcher(url);
			if (matcher.find() && matcher.group(1).length() > 0)
			{
				Norratia.Log.v("Link of type kc-" + matcher.group(2) + " clicked.");
				if (matcher.group(2).equals("link"))
				{
					try
					{
						Norratia.Log.v("json: " + matcher.group(3));
						// The org.json parser accepts unquoted keys and single-quoted strings, so
						// the anchor body parses without strict JSON.
						JSONObject json = new JSONObject(matcher.group(3));
						String url2 = json.getString("url");
						WebFragment fragment = new WebFragment();
						Bundle args = new Bundle();
						args.putString("url", url2);
						fragment.setArguments(args);
						// Opens the target page as a WebFragment pushed onto the current tab's
						// stack, so it stays inside the app.
						profileFragment.norratiaActivity.getTabFragmentManager().addToStack(fragment);
					}
					catch ( JSONException e )
					{
						Norratia.Log.e("Error parsing json from create profile link.");
						e.printStackTrace();
					}
				}
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	final boolean validateUsername(String username)
	{
		// Empty input passes here and is caught later by submitProfile. Worked cases: "abc" (3)
		// fails the minimum, 15 characters pass, 16 characters fail the maximum.
		if (username.length() < 5 && username.length() > 0)
		{
			usernameField.setError(Norratia.getString("norratiaUsernameMinCharacters"));
			return false;
		}
		else if (username.length() >= 16)
		{
			usernameField.setError(Norratia.getString("norratiaUsernameMaxCharacters"));
			return false;
		}
		else
		{
			usernameField.setError(null);
			return true;
		}
	}

	final boolean validatePassword(String password)
	{
		// Valid lengths are 6 through 30: 5 characters fail the minimum and 31 fail the maximum.
		// Empty passes here and is reported by submitProfile.
		if (password.length() < 6 && password.length() > 0)
		{
			passwordField.setError(Norratia.getString("norratiaPasswordMinCharacters"));
			return false;
		}
		else if (password.length() >= 31)
		{
			passwordField.setError(Norratia.getString("norratiaPasswordMaxCharacters"));
			return false;
		}
		else
		{
			passwordField.setError(null);
			return true;
		}
	}

	final boolean validateEmail(String email)
	{
		// An empty string skips the pattern and counts as valid; any other string must fully match
		// Patterns.EMAIL_ADDRESS.
		if (email.length() > 0 && !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())
		{
			emailField.setError(Norratia.getString("norratiaEmailInvalid"));
			return false;
		}
		else
		{
			emailField.setError(null);
			return true;
		}
	}

	final void submitProfile(String username, String password, String email)
	{
		// All three format checks run, even after one fails, so every bad field shows its error at
		// once.
		boolean flag = true;

		// check format of fields
		if (!validateUsername(username)) flag = false;
		if (!validatePassword(password)) flag = false;
		if (!validateEmail(email)) flag = false;

		// check that fields are filled out
		if (flag)
		{
			// Emptiness is checked only when every format check passed. For username "" and
			// password "abc", only the password length error shows; the empty username is not
			// reported until the password is fixed.
			if (username.length() == 0)
			{
				usernameField.setError(Norratia.getString("norratiaUsernameEnter"));
				flag = false;
			}
			if (password.length() == 0)
			{
				passwordField.setError(Norratia.getString("norratiaPasswordEnter"));
				flag = false;
			}
			if (email.length() == 0)
			{
				emailField.setError(Norratia.getString("norratiaEmailEnter"));
				flag = false;
			}
		}
		if (!flag) return;

		// hooray! we have verified that all the entered information is valid
		String strMessage = Norratia.getString("norratiaEmailEntered").replace("%@", email);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				// Connectivity is checked when the user taps yes, not when the dialog opens, so a
				// lost connection shows the no-internet dialog and nothing is sent.
				if (!Connectivity.isConnected(getActivity()))
				{
					DialogFragment dialog = new NoInternetDialogFragment();
					dialog.show(norratiaActivity.getFragmentManager(), null);
					return;
				}
				
				CreateUserTask task = new CreateUserTask();
				task.execute(username, password, email);
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(Norratia.getString("norratiaYes"), listener)
		       .setNegativeButton(Norratia.getString("norratiaNo"), null)
		       .setTitle(Norratia.getString("norratiaEmailCorrect"))
		       .setMessage(strMessage);
		builder.show();
	}

	/**
	 * Checks a single username or email with the server. The type chosen in the constructor
	 * selects both the API call and the field that gets any error.
	 */
	final class ValidateTask extends AsyncTask<String, Void, String>
	{
		static final int USERNAME = 0;
		static final int EMAIL = 1;

		private int requestType;
		/**
		 * Holds the outer fragment so onPostExecute can set errors on its fields.
		 */
		private CreateProfileFragment profileFragment;

		ValidateTask(int requestType)
		{
			profileFragment = CreateProfileFragment.this;
			this.requestType = requestType;
		}

		@Override
		protected String doInBackground(String... args)
		{
			String inputString = args[0];
			// Empty input returns null without a request; onPostExecute then finds no response to
			// parse.
			if (inputString.length() == 0) return null;

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String responseString = null;
			HttpPost request;
			switch (requestType)
			{
			case USERNAME:
				params.add(new BasicNameValuePair("username", inputString));
				request = ApiUtils.createPostRequest("validateUsernameUser", params);
				break;
			case EMAIL:
				params.add(new BasicNameValuePair("email", inputString));
				request = ApiUtils.createPostRequest("validateEmailUser", params);
				break;
			default:
				Norratia.Log.e("No validate task type " + requestType + " for getting response.");
				return null;
			}

			try
			{
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(request);
				// The body is read before the status check so a failing response can be logged in
				// full. Any non-200 status returns null.
				responseString = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
				if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				{
					Norratia.Log.e("Bad status code " + httpResponse.getStatusLine().getStatusCode() + " in validate task.");
					Norratia.Log.e("  responseString: " + responseString);
					return null;
				}
			}
			catch (Exception e)
			{
				Norratia.Log.e("Error in validate task.");
				e.printStackTrace();
			}

			return responseString;
		}

		@Override
		protected void onPostExecute(String responseString)
		{
			try
			{
				JSONObject jsonResponse = new JSONObject(responseString);
				// Only an error_code changes the UI; a reply without one leaves the field as it
				// is, with no success mark.
				if (jsonResponse.has("error_code"))
				{
					switch (requestType)
					{
					case USERNAME:
						String errorString = ApiUtils.getErrorString("validateUsernameUser", jsonResponse.getString("error_code"));
						profileFragment.usernameField.setError(errorString);
						break;
					case EMAIL:
						errorString = ApiUtils.getErrorString("validateEmailUser", jsonResponse.getString("error_code"));
						profileFragment.emailField.setError(errorString);
						break;
					default:
						Norratia.Log.e("No validate task type " + requestType + " for parsing response.");
						break;
					}
				}
			}
			catch (JSONException e)
			{
				Norratia.Log.e("Error parsing response from validate task.");
				e.printStackTrace();
			}
			catch ( NullPointerException e )
			{
				Norratia.Log.w("Null response string from validate task.");
			}
		}
	}

	final class CreateUserTask extends AsyncTask<String, Void, String>
	{
		private CreateProfileFragment profileFragment;

		CreateUserTask()
		{
			profileFragment = CreateProfileFragment.this;
		}

		@Override
		protected String doInBackground(String... args)
		{
			// Arguments must arrive in the order username, password, email, the order
			// submitProfile passes them in.
			String userName = args[0];
			String password = args[1];
			String email = args[2];

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", userName));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("email", email));

			HttpPost request;
			request = ApiUtils.createPostRequest("createUser", params);

			String responseString = null;
			try
			{
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(request);
				responseString = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
				// As in ValidateTask, a non-200 status gives null, which onPostExecute turns into
				// the generic error dialog.
				if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				{
					Norratia.Log.e("Bad status code " + httpResponse.getStatusLine().getStatusCode() + " in create profile task.");
					Norratia.Log.e("  responseString: " + responseString);
					return null;
				}
			}
			catch (Exception e)
			{
				Norratia.Log.e("Error in create profile task.");
				e.printStackTrace();
			}

			return responseString;
		}

		@Override
		protected void onPostExecute(String responseString)
		{
			Norratia.Log.v("in CreateProfileTask.onPostExecute(...)");
			
			try
			{
				JSONObject jsonResponse = new JSONObject(responseString);
				if (jsonResponse.has("error_code"))
				{
					String errorCode = jsonResponse.getString("error_code");
					String errorString = ApiUtils.getErrorString("createUser", errorCode);
					String errorGroup = ApiUtils.getErrorGroup("createUser", errorCode);
					// The error group picks the field for the message, checked in the order
					// username, password, email. An unknown or missing group falls through to a
					// generic dialog.
					if ("username".equals(errorGroup))
					{
						profileFragment.usernameField.setError(errorString);
						return;
					}
					if ("password".equals(errorGroup))
					{
						profileFragment.passwordField.setError(errorString);
						return;
					}
					if ("email".equals(errorGroup))
					{
						profileFragment.emailField.setError(errorString);
						return;
					}
					Norratia.Log.e("Unknown error group " + errorGroup + " for error code " + errorCode + " in response for create user task.");
					AlertDialog.Builder builder = new AlertDialog.Builder(profileFragment.getActivity());
					builder.setNeutralButton(Norratia.getString("norratiaOk"), null)
					       .setTitle(Norratia.getString("norratiaProfileErrorTitle"))
					       .setMessage(Norratia.getString("norratiaProfileErrorMessage"));
					builder.show();
					return;
				}
				// All four values are read before the editor opens, so a missing key throws
				// JSONException and nothing is stored. has_unclaimed_videos is used only to pick
				// the follow-up dialog and is not saved.
				String email = jsonResponse.getString("email");
				String username = jsonResponse.getString("username");
				String userToken = jsonResponse.getString("user_token");
				boolean unclaimed = jsonResponse.getBoolean("has_unclaimed_videos");

				SharedPreferences prefs = Norratia.getSharedPreferences();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("profileEmail", email);
				editor.putString("profileUsername", username);
				editor.putString("profileUserToken", userToken);
				// apply() writes the preferences in the background; the reloaded fragments read
				// them from the in-memory preferences right away.
				editor.apply();

				// hide keyboard
				InputMethodManager inputManager = (InputMethodManager) profileFragment.norratiaActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(profileFragment.emailField.getWindowToken(), 0);

				// Both tabs are reloaded so they pick up the new login. back() then pops this form
				// off the tab stack, before the unclaimed-videos dialog is shown over the page
				// below.
				profileFragment.norratiaActivity.getTabFragmentManager().reloadFragmentClass(ProfileFragment.class);
				profileFragment.norratiaActivity.getTabFragmentManager().reloadFragmentClass(PlaylistFragment.class);
				profileFragment.norratiaActivity.getTabFragmentManager().back();
				if (unclaimed)
				{
					DialogFragment dialog = new UnclaimedVideosDialog();
					dialog.show(profileFragment.norratiaActivity.getFragmentManager(), null);
				}
			}
			catch (JSONException e)
			{
				Norratia.Log.e("Error parsing response from create user task.");
				e.printStackTrace();
			}
			catch ( NullPointerException e )
			{
				// A null response, from a failed request or a non-200 status, lands here and shows
				// the same generic error dialog as an unknown error group.
				Norratia.Log.e("Null response string from create user task.");
				e.printStackTrace();
				AlertDialog.Builder builder = new AlertDialog.Builder(profileFragment.getActivity());
				builder.setNeutralButton(Norratia.getString("norratiaOk"), null)
				       .setTitle(Norratia.getString("norratiaProfileErrorTitle"))
				       .setMessage(Norratia.getString("norratiaProfileErrorMessage"));
				builder.show();
			}
		}
	}
}
