/*
 * Lets the user ask for a password reset by username or email. Both the Done key and the reset
 * button pass the field text to resetPassword, which rejects empty input and checks connectivity
 * before starting a ResetPasswordTask. The task POSTs the value off the UI thread, and back on the
 * UI thread it shows a ResetPasswordDialog built from the JSON reply.
 */
package com.norratia.android;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment extends a.a.a.a.e {

  private View view;
  private EditText usernameOrEmailField;

  NorratiaActivity norratiaActivity;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    norratiaActivity = (NorratiaActivity) activity;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    view =
        inflater.inflate(
            Norratia.getResourceIdByName("layout", "z_norratia_fragment_forgot_password"),
            container,
            false);

    usernameOrEmailField = (EditText) view.findViewById(Norratia.getResourceIdByName("id", "usernameOrEmail"));

    usernameOrEmailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // The listener returns true for every editor action and so consumes them all, but only
        // DONE triggers a reset.
        if (id == EditorInfo.IME_ACTION_DONE) {
          resetPassword(usernameOrEmailField.getText().toString());
        }
        return true;
      }
    });

    TextView resetButton = (TextView) view.findViewById(Norratia.getResourceIdByName("id", "resetPassword"));

    resetButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        resetPassword(usernameOrEmailField.getText().toString());
      }
    });

    return view;
  }

  /**
   * The empty check runs before the connectivity check, and whitespace is not trimmed, so "  "
   * (length 2) is sent as a request.
   */
  private void resetPassword(String str) {
    if (str.length() == 0) {
      usernameOrEmailField.setError(Norratia.getString("norratiaEnterUsernameOrEmail"));
    } else {
      if (!Connectivity.isConnected(getActivity())) {
        DialogFragment nif = new NoInternetDialogFragment();
        nif.show(getActivity().getFragmentManager(), null);
      } else {
        // Each call needs a new task object, since an AsyncTask can execute only once.
        new ResetPasswordTask().execute(str);
      }
    }
  }

  final class ResetPasswordTask extends AsyncTask<String, Void, String> {

    private ForgotPasswordFragment fragment;

    ResetPasswordTask() {
      // Keeps the enclosing fragment so onPostExecute can reach its activity and hand it to the
      // dialog.
      this.fragment = ForgotPasswordFragment.this;
    }

    /**
     * Returns the body only on status 200. A non-200 reply is logged and yields null; an exception
     * is logged and returns whatever body was already read, which is null if the request itself
     * failed.
     */
    private String requestPasswordReset(String... params) {
      String usernameOrEmail = params[0];
      List<NameValuePair> postParams = new ArrayList<NameValuePair>();
      postParams.add(new BasicNameValuePair("email_or_username", usernameOrEmail));
      // ApiUtils builds the request for the "resetPasswordUser" call with email_or_username as the
      // only parameter.
      HttpPost post = ApiUtils.createPostRequest("resetPasswordUser", postParams);
      String responseString = null;
      try {
        // A new HTTP client is created for every request.
        HttpClient client = new DefaultHttpClient();
        HttpResponse response = client.execute(post);
        responseString = EntityUtils.toString(response.getEntity(), "utf-8");

        if (response.getStatusLine().getStatusCode() != 200) {
          Norratia.Log.e("Bad status code " + response.getStatusLine().getStatusCode() + " in reset password task.");
          Norratia.Log.e("  responseString: " + responseString);
          return null;
        }
      }
      catch (Exception e) {
        Norratia.Log.e("Error in Norratia reset password task.");
        e.printStackTrace();
      }
      return responseString;
    }

    @Override
    protected String doInBackground(String... params) {
      return requestPasswordReset(params);
    }

    @Override
    protected void onPostExecute(String responseString) {
      try {
        JSONObject jObject;
        // A null reply, from a failed or non-200 request, becomes an empty object, so the dialog
        // always gets a JSONObject rather than null.
        if (responseString == null) {
          jObject = new JSONObject("{}");
        } else {
          jObject = new JSONObject(responseString);
        }
        DialogFragment resetPasswordDialog = new ResetPasswordDialog(jObject, fragment);
        // Runs on the UI thread after the request; nothing is shown if the fragment is no longer
        // attached to a live activity.
        Activity activity = fragment.getActivity();
        if (activity == null || activity.isFinishing()) {
          return;
        }
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // instance state.
        activity.getFragmentManager().beginTransaction().add(resetPasswordDialog, null).commitAllowingStateLoss();
      }
      catch (JSONException e) {
        Norratia.Log.e("Error parsing response string in reset password task.");
        e.printStackTrace();
      }
    }
  }
}
