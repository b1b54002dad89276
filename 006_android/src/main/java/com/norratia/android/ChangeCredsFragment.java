/*
 * A form that lets the user change either their email or their password, chosen by the "credType"
 * argument. onCreateView inflates the layout and sets hints, input types and the button label for
 * that type. It also routes both the keyboard Done action and the button to tryChangeCred.
 * tryChangeCred checks the three fields and marks errors on them, then either shows a no-internet
 * dialog or starts ChangeCredTask with the new and current values. The task posts to the API off
 * the main thread. Back on the main thread it stores the returned token, email and username in
 * shared preferences and shows a confirmation dialog, or maps the server error code onto a field.
 */
package com.norratia.android;

import android.support.v4.app.Fragment;
import android.app.Activity;
import android.app.FragmentManager;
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

public class ChangeCredsFragment extends Fragment {

	private View rootView;

	/**
	 * Read from the arguments in onCreateView and used later both by the validation in
	 * tryChangeCred and by ChangeCredTask to pick JSON keys and the API method.
	 */
	CredType credType;
	/**
	 * Set in onAttach and used for the fragment manager and the input method service once the
	 * fragment is attached.
	 */
	NorratiaActivity activity;

	private EditText currentCredEditText;
	private EditText newCred;
	private EditText newCredAgain;

	private TextView changeCredButton;

	/**
	 * Java enums are Serializable, which lets a value be passed in the arguments Bundle and read
	 * back with getSerializable.
	 */
	enum CredType {
		EMAIL, PASSWORD
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the hosting activity is not a NorratiaActivity.
		this.activity = (NorratiaActivity)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_change_creds"), container,
				false);
		
		Bundle args = getArguments();
		// The fields are looked up and given hints, input types and the button label only when the
		// caller supplied a "credType" argument.
		if (args != null && args.containsKey("credType")) {
			credType = (CredType) args.getSerializable("credType");
	
			currentCredEditText = ((EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "currentPasswordEditText")));
			newCred = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "newCredEditText"));
			newCredAgain = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "newCredAgainEditText"));
			changeCredButton = (TextView) rootView.findViewById(NorratiaUtils.getResourceId("id", "changeCredButton"));
	
			String newCredEditTextHintStr = "";
			String newCredAgainEditTextHintStr = "";
			// -1 is only a starting value; each of the two enum cases overwrites it before it is
			// applied to both fields.
			int editTextInputType = -1;
			String changeCredButtonStr = "";
			switch (credType) {
			case EMAIL:
				newCredEditTextHintStr = NorratiaUtils.getString("norratiaNewEmail");
				newCredAgainEditTextHintStr = NorratiaUtils.getString("norratiaNewEmailAgain");
				editTextInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				changeCredButtonStr = NorratiaUtils.getString("norratiaChangeEmail");
				break;
			case PASSWORD:
				newCredEditTextHintStr = NorratiaUtils.getString("norratiaNewPassword");
				newCredAgainEditTextHintStr = NorratiaUtils.getString("norratiaNewPasswordAgain");
				// The password variation masks the typed characters in both new-value fields,
				// while the email variation above leaves them visible.
				editTextInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
				changeCredButtonStr = NorratiaUtils.getString("norratiaChangePassword");
				break;
			}
			newCred.setHint(newCredEditTextHintStr);
			newCred.setInputType(editTextInputType);
			newCredAgain.setHint(newCredAgainEditTextHintStr);
			newCredAgain.setInputType(editTextInputType);
	
			changeCredButton.setText(changeCredButtonStr);
		}

		newCredAgain.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The listener returns true for every action, so the editor action is consumed
				// even when it is not Done; only Done submits.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					tryChangeCred();
				}
				return true;
			}
		});
		
		// Looks up the same view id again into a local, so the click listener is attached whether
		// or not the argument branch above ran.
		TextView changeCredButton = (TextView) rootView.findViewById(NorratiaUtils.getResourceId("id", "changeCredButton"));
		changeCredButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tryChangeCred();
			}

		});

		return rootView;
	}

	public void tryChangeCred() {

		String currentCredStr = currentCredEditText.getText().toString();
		String newCredStr = newCred.getText().toString();
		String newCredAgainStr = newCredAgain.getText().toString();

		// flag to indicate if any error was found
		boolean hasError = false;

		// Check for a valid current password.
		if (currentCredStr.length() == 0) {
			// The current field is always labelled with the password prompt, because both kinds of
			// change send the current password to the server.
			hasError = true;
			currentCredEditText.setError(NorratiaUtils.getString("norratiaPasswordEnter"));
		}

		// Check for a valid new cred.
		if (newCredStr.length() == 0) {
			hasError = true;
			switch (credType) {
			case EMAIL:
				newCred.setError(NorratiaUtils.getString("norratiaEmailEnter"));
				break;
			case PASSWORD:
				newCred.setError(NorratiaUtils.getString("norratiaPasswordEnter"));
				break;
			}
		}

		// Check for a valid new cred again.
		if (newCredAgainStr.length() == 0) {
			hasError = true;
			switch (credType) {
			case EMAIL:
				newCredAgain.setError(NorratiaUtils.getString("norratiaEmailEnter"));
				break;
			case PASSWORD:
				newCredAgain.setError(NorratiaUtils.getString("norratiaPasswordEnter"));
				break;
			}
		}

		// check for email validity
		if (credType == CredType.EMAIL && !android.util.Patterns.EMAIL_ADDRESS.matcher(newCredStr).matches()) {
			// Patterns.EMAIL_ADDRESS does not match an empty string, so for an empty new email
			// this message replaces the "enter" error set above.
			hasError = true;
			newCred.setError(NorratiaUtils.getString("norratiaEmailInvalid"));
		}

		// check for the same cred
		if (!newCredStr.equals(newCredAgainStr)) {
			hasError = true;
			String credsDoNotMatchStr = "";
			switch (credType) {
			case EMAIL:
				credsDoNotMatchStr = NorratiaUtils.getString("norratiaNewEmailsDoNotMatch");
				break;
			case PASSWORD:
				credsDoNotMatchStr = NorratiaUtils.getString("norratiaNewPasswordsDoNotMatch");
				break;
			}
			newCredAgain.setError(credsDoNotMatchStr);
		}

		// if no error is found, change the cred
		if (!hasError) {
			// Submission happens only when every check passed; the network check comes last so
			// invalid input never opens the dialog.
			if (!NorratiaUtils.isNetworkAvailable()) {
				NoInternetDialogFragment dialogFragment = new NoInternetDialogFragment();
				FragmentManager fragmentManager = getActivity().getFragmentManager();
				dialogFragment.show(fragmentManager, null);
			} else {
				// Argument order matters: performRequest reads args[0] as the new value and
				// args[1] as the current one.
				new ChangeCredTask().execute(newCredStr, currentCredStr);
			}
		}
	}
	
	/**
	 * Resets all three fields and hides the soft keyboard.
	 */
	public void clearEditTexts() {
		currentCredEditText.setText("");
		newCred.setText("");
		newCredAgain.setText("");
		
		// Dismiss keyboard.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    // The root view's window token identifies the window whose keyboard is hidden.
	    imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
	}

	/**
	 * Inner class, so it reads credType, the activity and the fragment's EditTexts directly.
	 */
	final class ChangeCredTask extends AsyncTask<String, Void, String> {

		/**
		 * Set in performRequest on the background thread and read in onPostExecute to look up
		 * error groups and strings for the same API method.
		 */
		private String apiMethod;
		private String newCredStr;

		private String performRequest(String... args) {
			newCredStr = args[0];
			String currentCredStr = args[1];

			String credJsonStr = "";
			String newCredJsonStr = "";
			// For EMAIL the body becomes {password: current, new_email: new} sent to
			// "changeEmailUser"; for PASSWORD it is {old_password: current, new_password: new}
			// sent to "changePasswordUser".
			switch (credType) {
			case EMAIL:
				credJsonStr = "password";
				newCredJsonStr = "new_email";
				apiMethod = "changeEmailUser";
				break;
			case PASSWORD:
				credJsonStr = "old_password";
				newCredJsonStr = "new_password";
				apiMethod = "changePasswordUser";
				break;
			}

			// Build parameters
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(credJsonStr, currentCredStr));
			params.add(new BasicNameValuePair(newCredJsonStr, newCredStr));

			HttpPost httppost;
			httppost = ApiUtils.createPostRequest(apiMethod, params);

			// HTTP Client
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			String responseString = null;
			try {
				response = httpclient.execute(httppost);
				responseString = EntityUtils.toString(response.getEntity(), "utf-8");
				// Only status 200 passes the body on; any other status is logged with its body and
				// yields null.
				if (response.getStatusLine().getStatusCode() == 200) {
					return responseString;
				} else {
					Norratia.Logger.error("Bad status code " + response.getStatusLine().getStatusCode()
							+ " in change cred task.");
					Norratia.Logger.error("  responseString: " + responseString);
					return null;
				}
			} catch (Exception e) {
				Norratia.Logger.error("Error in executing httpclient in change cred task.");
				e.printStackTrace();
			}

			// Reached only after an exception. The value is null unless the body had already been
			// read before the failure.
			return responseString;
		}

		@Override
		protected void onPostExecute(String responseStr) {

			JSONObject response;
			try {

				if (responseStr == null) {
					Norratia.Logger.error("Null response string in change cred task.");
					// A null result, from a bad status or a failed request, is turned into an
					// object with an "error" key so it takes the error branch. That branch shows
					// the no-connection dialog for it, as the object has no "error_code".
					response = new JSONObject("{'error':'Null response string.'}");
				} else {
					response = new JSONObject(responseStr);
				}

				// Success is judged only by the absence of an "error" key, not by any status
				// field.
				if (!response.has("error")) {

					Norratia.Logger.verbose("response from change cred task: " + response.toString(3));

					SharedPreferences prefs = Norratia.getSharedPreferences();
					SharedPreferences.Editor editor = prefs.edit();
					// Store user info in prefs
					if (response.has("user_token")) {
						editor.putString("NorratiaUserToken", response.getString("user_token"));
					}

					if (response.has("email")) {
						editor.putString("NorratiaEmail", response.getString("email"));
					}

					if (response.has("username")) {
						editor.putString("NorratiaUsername", response.getString("username"));
					}

					// apply() writes the preferences asynchronously. Only the keys present in the
					// response are overwritten, so earlier values stay for missing ones.
					editor.apply();

					CredsChangeDialog credsChangeDialog = new CredsChangeDialog(ChangeCredsFragment.this);
					credsChangeDialog.show(activity.getFragmentManager(), null);

				} else {
					if (!response.has("error_code")) {
						// Returning here skips the error-code lookup below, which would throw on
						// the missing key.
						new NoInternetDialog().show(activity.getFragmentManager(), null);
						return;
					}
					String errorCode = response.getString("error_code");
					String errorGroup = ApiUtils.getErrorGroup(apiMethod, errorCode);

					// Errors in the "existence" group are shown on the current-credential field;
					// any other group is shown on the new-value field.
					if (!"existence".equals(errorGroup)) {
						newCred.setError(ApiUtils.getErrorString(apiMethod, errorCode));
					} else {
						currentCredEditText.setError(ApiUtils.getErrorString(apiMethod, errorCode));
					}

				}

			} catch (JSONException e) {
				// A malformed body is only logged, so the user sees no dialog or field error in
				// this case.
				Norratia.Logger.error("Error parsing json response in change cred task.");
			}
		}

		@Override
		protected String doInBackground(String... args) {
			// doInBackground runs off the main thread, so the network call does not block the UI;
			// its result is handed to onPostExecute on the main thread.
			return performRequest(args);
		}

	}

}
