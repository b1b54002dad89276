/*
 * Runs the sign-in screen. It inflates a layout looked up by name, makes the forgot-password link
 * open a web page, and sends both the password field's Done action and the sign-in button through
 * attemptSignIn. attemptSignIn checks the fields and the network, shows a loading overlay and
 * starts an AuthTask. The task reports back through onSuccess, which saves the session in shared
 * preferences, marks tabs for reload and navigates back, or through onFailure, which shows an
 * error dialog. signInTask is the single request shared by attemptSignIn and onDestroy, and both
 * cancel it.
 */
package com.norratia.android.ui.account;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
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

import app.sdk.common.ui.BaseFragment;
import android.support.v4.app.FragmentActivity;
import app.media.util.FileStorage;
import com.norratia.android.Norratia;
import com.norratia.android.font.FontLoader;
import com.norratia.android.server.model.sdk.AuthTokenModel;
import com.norratia.android.server.model.Status;
import com.norratia.android.server.api.TabFragmentManager;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.dialog.MessageDialog;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.dialog.UnclaimedVideosDialog;
import com.norratia.android.ui.status.TabBuilder;
import com.norratia.android.ui.tasks.AuthTask;
import app.util.NorratiaUtils;
import com.norratia.android.NorratiaSettings;

public final class SignInFragment extends BaseFragment implements AuthTask.AuthListener {
    private View rootView;

    /**
     * Holds at most one running sign-in request. Each new attempt cancels and replaces it, and
     * onDestroy cancels it.
     */
    private AuthTask signInTask;

    private EditText usernameField;

    private EditText passwordField;

    private Button signInButton;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and every view id are resolved by name at runtime through
        // NorratiaUtils.getResourceId rather than through generated resource constants.
        this.rootView = inflater.inflate(
                NorratiaUtils.getResourceId("layout", "z_norratia_fragment_sign_in"),
                container, false);

        TextView forgotPasswordTextView = (TextView)
                this.rootView.findViewById(
                        NorratiaUtils.getResourceId("id", "forgotPassword"));

        // Underline forgotPassword text view
        forgotPasswordTextView.setPaintFlags(forgotPasswordTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPasswordTextView.setTypeface(FontLoader.loadProximaNova(FontLoader.FontWeight.REGULAR));
        forgotPasswordTextView.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page receives the platform and the host app's package name as query
                // parameters, and the link opens in whatever app handles ACTION_VIEW for the URI.
                Uri uri = Uri.parse("https://www.videoshare.example/forgot-password/request").buildUpon()
                        .appendQueryParameter("platform", "android")
                        .appendQueryParameter("package_id", NorratiaSettings.getAppContext().getPackageName())
                        .build();

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        usernameField = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "username"));

        passwordField = (EditText) rootView.findViewById(
                NorratiaUtils.getResourceId("id", "password"));

        // The listener returns true for every editor action, not only Done, so the default
        // handling of other actions never runs.
        passwordField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String username = usernameField.getText().toString();
                    String password = passwordField.getText().toString();
                    attemptSignIn(username, password);
                }
                return true;
            }
        });

        signInButton = (Button) rootView.findViewById(NorratiaUtils.getResourceId("id", "signIn"));
        signInButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();

                attemptSignIn(username, password);
            }
        });

        // Flags ProfileSettingsFragment with TabFragmentManager each time this view is created.
        TabFragmentManager.markForReload(ProfileSettingsFragment.class);

        return rootView;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (signInTask != null) {
            signInTask.cancel(true);
        }
    }

    public final void attemptSignIn(String username, String password) {
        // Both fields are checked before anything returns, so each empty field gets its own error
        // marker. For example, two empty fields set two errors and start nothing. Input made only
        // of spaces counts as filled.
        boolean canSignIn = true;

        if (username.length() == 0) {
            usernameField.setError(NorratiaUtils.getString("norratiaUsernameEnter"));
            canSignIn = false;
        }

        if (password.length() == 0) {
            passwordField.setError(NorratiaUtils.getString("norratiaPasswordEnter"));
            canSignIn = false;
        }

        if (canSignIn) {
            // The offline check runs only after validation passes. It returns before the overlay
            // is shown, so no overlay is left on screen.
            if (!FileStorage.isNetworkConnected()) {
                new NoInternetDialog().show(getHostActivity().getFragmentManager(), null);
                return;
            }
            // The overlay is attached to the root view's parent, and onSuccess and onFailure hide
            // it through that same parent.
            TabBuilder.showLoadingOverlay((ViewGroup) rootView.getParent());
            // An earlier attempt that is still running is cancelled, so only the newest task can
            // report back.
            if (signInTask != null) {
                signInTask.cancel(true);
            }
            signInTask = new AuthTask(this);
            signInTask.execute(username, password);
        }
    }

    @Override
    public final void onSuccess(AuthTokenModel authTokenModel) {
        TabBuilder.hideLoadingOverlay((ViewGroup) rootView.getParent());

        String email = authTokenModel.user.email;
        String username = authTokenModel.user.username;
        String userToken = authTokenModel.auth_token;
        String userId = authTokenModel.user.id;
        // This flag is not saved to preferences. It only decides whether UnclaimedVideosDialog is
        // shown after navigating back.
        boolean hasUnclaimedVideos = authTokenModel.has_unclaimed_videos;

        SharedPreferences sharedPreferences = Norratia.getSharedPreferences();
        // These four keys together make up the saved session. apply writes them asynchronously, so
        // a read straight after may still come from the in-memory copy.
        sharedPreferences.edit().putString("NorratiaEmail", email)
                .putString("NorratiaUsername", username)
                .putString("NorratiaUserToken", userToken)
                .putString("NorratiaUserId", userId)
                .apply();

        TabBuilder.hideKeyboard(getHostActivity(), passwordField);

        // Drop cached fragments and refresh the tabs
        TabFragmentManager.markForReload(ProfileFeedFragment.class);
        TabFragmentManager.markForReload(VideoWatchFragment.class);
        ((NorratiaActivity) getHostActivity()).getTabFragmentManager().back();

        // The dialog is shown after back() has left this screen, using the activity's framework
        // fragment manager.
        if (hasUnclaimedVideos) {
            ((DialogFragment) new UnclaimedVideosDialog()).show(getHostActivity().getFragmentManager(), null);
        }
    }

    @Override
    public final void onFailure(Status statusModel) {
        FragmentActivity host = getHostActivity();
        // This may be called after the fragment has been detached
        if (host == null) {
            return;
        }
        TabBuilder.hideLoadingOverlay((ViewGroup) rootView.getParent());
        // The default message points to connectivity and is the one shown when statusModel is
        // null.
        MessageDialog messageDialog = new MessageDialog()
                .setTitle(NorratiaUtils.getString("norratiaSignInError"))
                .setMessage(NorratiaUtils.getString("norratiaCheckInternetConnection"));
        // When a status is present the default message is cleared. Only the invalid-credentials
        // status gets a message, which repeats the title text, and any other status shows the
        // title alone.
        if (statusModel != null) {
            messageDialog.setMessage((String) null);
            if (Status.ERROR_CODE_INVALID_CREDENTIALS.equals(statusModel)) {
                messageDialog.setMessage(NorratiaUtils.getString("norratiaSignInError"));
            }
        }
        // This dialog uses the support fragment manager, while NoInternetDialog and
        // UnclaimedVideosDialog use getFragmentManager.
        messageDialog.show(host.getSupportFragmentManager(), "");
    }
}
