/*
 * Presents a sign-in form, checks that both fields are filled in, and runs an AuthTask with this
 * fragment as its listener. Input from the Done key or the sign-in button goes through
 * attemptSignIn to the task, and the task reports back through onSuccess or onFailure. The root
 * view, the two text fields and the current task are shared across these methods, so onCreateView
 * must run before any of them. A progress indicator is shown on the root view's parent when a
 * request starts and is hidden in both callbacks.
 */
package com.norratia.android.ui.fragments;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v4.app.FragmentActivity;
import app.util.NorratiaUtils;
import com.norratia.android.Norratia;
import com.norratia.android.server.api.TabFragmentManager;
import com.norratia.android.server.model.sdk.AuthTokenModel;
import com.norratia.android.server.model.Status;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.dialog.AlertMessageDialog;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.dialog.UnclaimedVideosDialog;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.font.FontLoader;

public final class SignInFragment extends app.sdk.common.ui.BaseFragment implements com.norratia.android.ui.tasks.AuthTask.AuthListener {
    private View rootView;
    private EditText usernameField;
    private EditText passwordField;
    private Button signInButton;
    /**
     * Holds the most recent sign-in request so a new attempt or onDestroy can cancel it.
     */
    private com.norratia.android.ui.tasks.AuthTask signInTask;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_sign_in"), container, false);
        TextView forgotPasswordView = (TextView) rootView.findViewById(NorratiaUtils.getResourceId("id", "forgotPassword"));
        // underline the link text
        forgotPasswordView.setPaintFlags(forgotPasswordView.getPaintFlags() | 8);
        forgotPasswordView.setTypeface(FontLoader.loadProximaNova(FontLoader.FontWeight.REGULAR));
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The forgot-password page is opened in an external viewer by resolving a path
                // against Norratia.norratiaBaseUrl.
                String url = String.format(Norratia.norratiaBaseUrl + "users/forgot_password");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        usernameField = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "username"));
        passwordField = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "password"));
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String username = usernameField.getText().toString();
                    String password = passwordField.getText().toString();
                    attemptSignIn(username, password);
                }
                // Returns true for every editor action, not only Done, so the fragment treats each
                // one as handled.
                return true;
            }
        });
        signInButton = ((Button) rootView.findViewById(NorratiaUtils.getResourceId("id", "signIn")));
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                attemptSignIn(username, password);
            }
        });
        // Runs each time the view is created, so ProfileSettingsFragment is marked for reload
        // whenever this form is built.
        TabFragmentManager.markForReload(ProfileSettingsFragment.class);
        return rootView;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Cancelling here means a request started by this fragment is not left running after the
        // fragment is destroyed.
        if (signInTask != null) {
            signInTask.cancel(true);
        }
    }

    /**
     * Shared by the Done key and the button, so both paths get the same validation and task
     * handling.
     */
    public final void attemptSignIn(String username, String password) {
        boolean valid = true;
        // Both checks run before either returns, so if both fields are empty, both show an error
        // at the same time.
        if (username.length() == 0) {
            usernameField.setError(NorratiaUtils.getString("norratiaUsernameEnter"));
            valid = false;
        }
        if (password.length() == 0) {
            passwordField.setError(NorratiaUtils.getString("norratiaPasswordEnter"));
            valid = false;
        }
        if (valid) {
            // The network check comes before the progress indicator is shown, so returning early
            // here leaves no indicator to hide.
            if (!NorratiaUtils.isNetworkAvailable()) {
                new NoInternetDialog().show(getHostActivity().getFragmentManager(), null);
                return;
            }
            TabBuilder.showProgress((ViewGroup) rootView.getParent());
            // Any earlier request is cancelled before the field is replaced, so only the newest
            // task keeps a reference here.
            if (signInTask != null) {
                signInTask.cancel(true);
            }
            signInTask = new com.norratia.android.ui.tasks.AuthTask(this);
            // The credentials are passed as one array, username first and then password.
            signInTask.execute(new String[]{username, password});
        }
    }

    @Override
    public final void onSuccess(AuthTokenModel authToken) {
        TabBuilder.hideProgress((ViewGroup) rootView.getParent());
        String email = authToken.user.email;
        String username = authToken.user.username;
        String token = authToken.auth_token;
        String userId = authToken.user.id;
        boolean hasUnclaimedVideos = authToken.has_unclaimed_videos;
        // The four account values go into one editor and are committed together with apply, which
        // writes them in the background.
        Norratia.getSharedPreferences().edit().putString("NorratiaEmail", email).putString("NorratiaUsername", username).putString("NorratiaUserToken", token).putString("NorratiaUserId", userId).apply();
        TabBuilder.hideKeyboard(getHostActivity(), passwordField);
        // Profile and Watch are marked for reload before navigating back, so they are rebuilt with
        // the signed-in account.
        TabFragmentManager.markForReload(ProfileFragment.class);
        TabFragmentManager.markForReload(WatchFragment.class);
        ((NorratiaActivity) this.getHostActivity()).getTabFragmentManager().back();
        // The unclaimed-videos dialog is shown only after the tab manager has navigated back from
        // this form.
        if (hasUnclaimedVideos) {
            DialogFragment dialog = new UnclaimedVideosDialog();
            dialog.show(this.getHostActivity().getFragmentManager(), null);
        }
    }

    @Override
    public final void onFailure(Status status) {
        TabBuilder.hideProgress((ViewGroup) rootView.getParent());
        TabBuilder.hideKeyboard(getHostActivity(), passwordField);
        FragmentActivity hostActivity = getHostActivity();
        // The error dialog is built and shown only if a host activity is still attached.
        if (hostActivity != null) {
            AlertMessageDialog dialog = new AlertMessageDialog().setTitle(NorratiaUtils.getString("norratiaSignInError")).setMessage(NorratiaUtils.getString("norratiaCheckInternetConnection"));
            // When a status is present, the internet message is cleared. Only the
            // invalid-credentials status gets a replacement message, so any other status shows the
            // title with no message, while a null status keeps the connection hint.
            if (status != null) {
                dialog.setMessage(null);
                if (Status.ERROR_CODE_INVALID_CREDENTIALS.equals(status)) {
                    dialog.setMessage(NorratiaUtils.getString("norratiaInvalidUsernameOrPassword"));
                }
            }
            // This dialog uses the support fragment manager, while the no-internet and
            // unclaimed-videos dialogs use the platform one.
            dialog.show(getHostActivity().getSupportFragmentManager(), "");
        }
    }
}
