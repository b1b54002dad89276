/*
 * Builds a settings screen with one row per linked social platform, a voice overlay toggle, and
 * entries that edit the profile or open the terms and privacy pages. onCreateView collects the
 * platforms, inflates a row for each, and keeps the row's icon, name, username and button views in
 * four lists that share the platforms list's indices. refreshPlatforms then reports each
 * platform's sign-in state to the auth center. The auth callbacks onAuthChange and
 * onUsernameUpdate look a platform up by name and restyle its row on the UI thread. The fragment
 * is an auth center listener from view creation until destroy, and a ListenerRegistry listener
 * only between start and stop, where each change redraws the voice overlay section.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import android.support.v4.app.Fragment;
import app.util.NorratiaUtils;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.social.SocialService;
import com.norratia.android.social.SocialServiceRegistry;

/**
 * Allows a user to manage their Account and Settings.
 */

public class ProfileSettingsFragment extends Fragment
        implements AuthListener, ListenerRegistry.Listener {
    /**
     * Platforms shown as rows, in row order. Index i here is index i in each of the four view
     * lists below, and the Norratia service is always the first entry.
     */
    List<SocialService> platforms = new LinkedList<SocialService>();

    private List<ImageView> platformIcons = new LinkedList<ImageView>();
    private List<TextView> networkNameViews = new LinkedList<TextView>();
    List<TextView> usernameViews = new LinkedList<TextView>();
    List<Button> signOutButtons = new LinkedList<Button>();
    /**
     * Host activity set in onAttach. It is used to open tab pages, show dialogs, start logins and
     * run row updates on the UI thread.
     */
    NorratiaActivity activity;

    /**
     * Root of the inflated layout. The sign-out dialog and onAuthChange show and hide the progress
     * indicator on this view's parent.
     */
    View rootView;
    private TextView voiceOverlayStatusText;
    private Button voiceOverlayButton;

    // Lifecycle callback for the Fragment.
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the hosting Activity to be a NorratiaActivity; any other host throws
        // ClassCastException here.
        this.activity = (NorratiaActivity) activity;
    }

    // Inflate the view for the Fragment.
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The listener is added on every view inflation and removed only in onDestroy(), so a view
        // recreated before destruction registers this fragment again.
        Norratia.getAuthCenter().addListener(this);
        rootView = inflater.inflate(NorratiaUtils.getResourceId("layout",
                "z_norratia_fragment_profile_settings"), container, false);
        // The lists are cleared before platforms are appended, so a second inflation starts
        // from empty lists.
        platforms.clear();
        platformIcons.clear();
        networkNameViews.clear();
        usernameViews.clear();
        signOutButtons.clear();
        platforms.add(SocialServiceRegistry.getService(SocialServiceRegistry.ServiceType.NORRATIA));

        // Each of the four configured share targets maps to a registered service: 0, 1 and 2 pick
        // the service with that index, and any other value picks service 3, so a target of 7
        // yields service 3. A service is added only if it supports sharing, and targets that
        // repeat a value add the same service more than once.
        int[] shareTargets = new int[]{NorratiaSettings.getShareTarget1(), NorratiaSettings.getShareTarget2(), NorratiaSettings.getShareTarget3(), NorratiaSettings.getShareTarget4()};
        for (int i = 0; i < shareTargets.length; i++) {
            SocialService platform = null;
            switch (shareTargets[i]) {
                case 0:
                    platform = SocialServiceRegistry.getService(0);
                    break;
                case 1:
                    platform = SocialServiceRegistry.getService(1);
                    break;
                case 2:
                    platform = SocialServiceRegistry.getService(2);
                    break;
                default:
                    platform = SocialServiceRegistry.getService(3);
                    break;
            }
            if (platform.isShareSupported()) {
                platforms.add(platform);
            }
        }

        // The row loop relies on inflate returning the root itself when attachToRoot is true. So
        // view below is the whole settings list, not just the newly merged row.
        LinearLayout settingsLayout = (LinearLayout) rootView
                .findViewById(NorratiaUtils.getResourceId("id", "settings_items"));
        for (SocialService platform : platforms) {
            View view = inflater.inflate(
                    NorratiaUtils.getResourceId("layout", "z_norratia_merge_platform"),
                    settingsLayout, true);

            ImageView icon = (ImageView) view.findViewById(NorratiaUtils.getResourceId("id",
                    "icon"));
            TextView networkName = (TextView) view.findViewById(NorratiaUtils.getResourceId("id",
                    "network_name"));
            TextView username = (TextView) view.findViewById(NorratiaUtils.getResourceId("id",
                    "username"));
            Button signOut = (Button) view.findViewById(NorratiaUtils.getResourceId("id",
                    "sign_out"));

            // The next iteration's findViewById searches the whole list. Clearing the ids of the
            // views just found keeps it from matching this row again instead of the newly merged
            // one.
            icon.setId(-1);
            networkName.setId(-1);
            username.setId(-1);
            signOut.setId(-1);

            platformIcons.add(icon);
            networkNameViews.add(networkName);
            usernameViews.add(username);
            signOutButtons.add(signOut);
        }
        // Hides the last child in the list, which after the loop is the final view merged in for
        // the last platform. The list always holds at least the Norratia row, so a last child
        // exists.
        settingsLayout.getChildAt(settingsLayout.getChildCount() - 1).setVisibility(View.GONE);

        // Sets icons and names now. Each row's username and button are styled only in onAuthChange
        // and onUsernameUpdate.
        refreshPlatforms();
        voiceOverlayStatusText = (TextView) rootView.findViewById(NorratiaUtils.getResourceId("id",
                "voice_overlay_status_text"));
        voiceOverlayButton = (Button) rootView.findViewById(NorratiaUtils.getResourceId("id",
                "voice_overlay_button"));
        // Toggles the stored voice overlay preference.
        voiceOverlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // commit() writes synchronously, so updateVoiceOverlay reads the new value right
                // after.
                SharedPreferences prefs = Norratia.getSharedPreferences();
                boolean enabled = prefs.getBoolean("voice_overlay_enabled", false);
                prefs.edit().putBoolean("voice_overlay_enabled", !enabled).commit();
                updateVoiceOverlay();
            }
        });
        updateVoiceOverlay();

        LinearLayout editProfileLayout = (LinearLayout) rootView.findViewById(NorratiaUtils
                .getResourceId("id", "editProfileLayout"));
        // Opens the profile editor as a new page in the current tab.
        editProfileLayout.setOnClickListener(new View.OnClickListener() {
            public final void onClick(final View v) {
                EditProfileFragment editProfileFragment = new EditProfileFragment();
                activity.getTabFragmentManager().addToCurrentTab(editProfileFragment);
            }
        });

        LinearLayout termsOfServiceLayout = (LinearLayout) rootView.findViewById(NorratiaUtils
                .getResourceId("id", "termsOfServiceLayout"));
        // Both legal entries need a network. Without one a NoInternetDialog is shown; otherwise a
        // TabContent page opens in the current tab, with the page address in its url argument.
        termsOfServiceLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!NorratiaUtils.isNetworkAvailable()) {
                    DialogFragment newFragment = new NoInternetDialog();
                    newFragment.show(activity.getFragmentManager(), null);
                } else {
                    TabContent webPageFragment = new TabContent();
                    Bundle args = new Bundle();
                    args.putString("url", "https://www.norratia.com/tos/");
                    webPageFragment.setArguments(args);
                    activity.getTabFragmentManager().addToCurrentTab(webPageFragment);
                }
            }
        });

        LinearLayout privacyPolicyLayout = (LinearLayout) rootView.findViewById(NorratiaUtils
                .getResourceId("id", "privacyPolicyLayout"));
        // Same flow as the terms entry, with the privacy page address.
        privacyPolicyLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!NorratiaUtils.isNetworkAvailable()) {
                    DialogFragment newFragment = new NoInternetDialog();
                    newFragment.show(activity.getFragmentManager(), null);
                } else {
                    TabContent webPageFragment = new TabContent();
                    Bundle args = new Bundle();
                    args.putString("url", "https://www.norratia.com/privacy/");
                    webPageFragment.setArguments(args);
                    activity.getTabFragmentManager().addToCurrentTab(webPageFragment);
                }
            }
        });

        return rootView;
    }

    // Registers with the status notifier.
    @Override
    public final void onStart() {
        super.onStart();

        // Paired with the removal in onStop, so this fragment is a registry listener only while
        // started.
        ListenerRegistry.addListener(this);
    }

    // Unregisters from the status notifier.
    @Override
    public final void onStop() {
        super.onStop();

        ListenerRegistry.removeListener(this);
    }

    // Called when the Fragment is being destroyed.
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Undoes the addListener made in onCreateView. This is the only removal from the auth
        // center.
        Norratia.getAuthCenter().removeListener(this);

    }

    /**
     * Redraws the platform rows and the voice overlay section from current state. Both steps write
     * to views made in onCreateView, so the view must already exist.
     */
    public void reload() {
        refreshPlatforms();
        updateVoiceOverlay();
    }

    /**
     * For each platform, sets the row's icon and label and passes its current login state to the
     * auth center under the platform's name. When the platform is signed in, it also asks for a
     * username update. Rows are matched by index, so every view list must be at least as long as
     * platforms.
     */
    private void refreshPlatforms() {
        for (int i = 0; i < platforms.size(); i++) {
            platformIcons.get(i).setImageResource(platforms.get(i).getDefaultIconId());
            networkNameViews.get(i).setText(platforms.get(i).getIconName());
            boolean isSignedIn = platforms.get(i).isLoggedIn();
            Norratia.getAuthCenter().authChange(platforms.get(i).getName(), isSignedIn);
            if (isSignedIn) {
                Norratia.getAuthCenter().usernameUpdated(platforms.get(i).getName());
            }
        }
    }

    /**
     * The section is shown only when the voice overlay feature is enabled in NorratiaSettings.
     * Inside it, the stored voice_overlay_enabled preference, false when unset, selects either On
     * text with a Disable button or Off text with an Enable button.
     */
    private void updateVoiceOverlay() {
        LinearLayout voiceOverlayLayout = (LinearLayout) rootView.findViewById(NorratiaUtils
                .getResourceId("id", "voice_overlay_container"));
        if (NorratiaSettings.getVoiceOverlayEnabled()) {
            voiceOverlayLayout.setVisibility(View.VISIBLE);
            if (Norratia.getSharedPreferences().getBoolean("voice_overlay_enabled", false)) {
                voiceOverlayStatusText.setText(NorratiaUtils.getResourceId("string",
                        "norratiaOn"));
                voiceOverlayButton.setBackgroundColor(NorratiaUtils.getColor("norratiaButtonInactive"));
                voiceOverlayButton.setText(NorratiaUtils.getResourceId("string",
                        "norratiaDisable"));
            } else {
                voiceOverlayStatusText.setText(NorratiaUtils.getResourceId("string",
                        "norratiaOff"));
                if (NorratiaSettings.getVoiceOverlayEnabled()) {
                    voiceOverlayButton.setBackgroundColor(NorratiaUtils.getColor("norratiaButtonActive"));
                } else {
                    voiceOverlayButton.setBackgroundColor(NorratiaUtils.getColor("norratiaButtonInactive"));
                }
                voiceOverlayButton.setText(NorratiaUtils.getResourceId("string",
                        "norratiaEnable"));
            }
        } else {
            voiceOverlayLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onChanged() {
        updateVoiceOverlay();
    }

    @Override
    public final void onAuthChange(String platformName, final boolean signedIn) {
        final int positionInList;
        // Names not in the list are ignored, so the index below is valid for every view list.
        if ((positionInList = indexOfPlatform(platformName)) < 0) {
            return;
        }

        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise. The final index and flag are captured for the button listeners as well.
        activity.runOnUiThread(new Runnable() {
            public final void run() {
                if (!signedIn) {
                    // Hides the progress indicator that the sign-out dialog shows on confirm, then
                    // turns the button into a sign-in button for this platform.
                    TabBuilder.hideProgress((ViewGroup) rootView.getParent());
                    usernameViews.get(positionInList).setText(
                            NorratiaUtils.getString("norratiaNoAccountLinked"));
                    signOutButtons.get(positionInList).setBackgroundColor(
                            NorratiaUtils.getColor("norratiaButtonActive"));
                    signOutButtons.get(positionInList).setText(
                            NorratiaUtils.getString("norratiaSignIn"));
                    signOutButtons.get(positionInList).setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Login needs a network; without one only the NoInternetDialog
                                    // is shown.
                                    if (!NorratiaUtils.isNetworkAvailable()) {
                                        DialogFragment newFragment = new NoInternetDialog();
                                        newFragment.show(activity.getFragmentManager(), null);
                                    } else {
                                        platforms.get(positionInList).login(activity);
                                    }
                                }
                            });
                } else {
                    signOutButtons.get(positionInList).setBackgroundColor(
                            NorratiaUtils.getColor("norratiaButtonInactive"));
                    signOutButtons.get(positionInList).setText(
                            NorratiaUtils.getString("norratiaSignOut"));
                    signOutButtons.get(positionInList).setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Signing out goes through a confirmation dialog that holds
                                    // this platform and this fragment.
                                    DialogFragment newFragment = new SignOutDialogFragment(
                                            platforms.get(positionInList), ProfileSettingsFragment.this);
                                    newFragment.show(activity.getFragmentManager(), null);
                                }
                            });
                }
            }
        });
        if ("Norratia".equals(platformName)) {
            // The edit-profile entry and its divider are shown only while the Norratia account is
            // signed in.
            int visibility = signedIn ? LinearLayout.VISIBLE : LinearLayout.GONE;
            rootView.findViewById(
                    NorratiaUtils.getResourceId("id", "editProfileLayout")).setVisibility(
                    visibility);
            rootView.findViewById(NorratiaUtils.getResourceId("id", "firstDivider"))
                    .setVisibility(visibility);
        }
    }

    @Override
    public final void onUsernameUpdate(String platformName) {
        final int positionInList;
        // Unknown names are ignored. Otherwise the row's username text is replaced on the UI
        // thread with the platform's current username.
        if ((positionInList = indexOfPlatform(platformName)) < 0) {
            return;
        }
    
        activity.runOnUiThread(new Runnable() {
            public final void run() {
                usernameViews.get(positionInList).setText(
                        platforms.get(positionInList).getUsername());
            }
        });
    }
    
    /**
     * Linear search by exact name that returns the first match, or -1 when none matches. If a
     * platform is listed twice, only its earlier row is found.
     */
    private int indexOfPlatform(String platformName) {
        for (int i = 0; i < platforms.size(); i++) {
            if (platforms.get(i).getName().equals(platformName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Dialog to confirm Sign-Out action; public and static, as the framework shows only such
     * dialogs. A dialog the system recreates has lost its platform and screen, so it closes.
     */
    @SuppressLint("ValidFragment")
    public static final class SignOutDialogFragment extends DialogFragment {
        /**
         * Both fields are set only by the two-argument constructor. The no-argument constructor
         * leaves them null, which onCreate treats as a recreated dialog.
         */
        private SocialService platform;
        private ProfileSettingsFragment owner;

        public SignOutDialogFragment() {
        }

        SignOutDialogFragment(SocialService platform, ProfileSettingsFragment owner) {
            this.platform = platform;
            this.owner = owner;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // setShowsDialog(false) stops the fragment from building a dialog, so onCreateDialog
            // never reads the null platform.
            if (platform == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            // The title resource name is built from the platform name, so every platform needs a
            // string named norratiaConfirm<Name>SignOut.
            String confirmSignOutString = NorratiaUtils.getString("norratiaConfirm"
                    + this.platform.getName() + "SignOut");
            String areYouSureString = NorratiaUtils.getString("norratiaAreYouSure");
            // Confirm shows progress on the settings screen and logs the platform out; the
            // signed-out branch of onAuthChange hides the progress again. Cancel has no listener
            // and only closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(NorratiaUtils.getString("norratiaSignOut"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            TabBuilder.showProgress((ViewGroup) owner.rootView.getParent());
                            platform.logout();
                        }
                    }).setNegativeButton(android.R.string.cancel, null)
                    .setTitle(confirmSignOutString).setMessage(areYouSureString);

            return builder.create();
        }
    }

    /**
     * Applies a sign-in state to one platform row, much as onAuthChange does. Here, though, the
     * sign-in button starts login without a network check, and the sign-out button logs out at
     * once without a confirmation dialog.
     */
    static final class NetworkRowUpdater implements Runnable {
        private boolean signedIn;
        /**
         * Index into the fragment's platform and view lists; it must be in range when run()
         * executes.
         */
        final int index;
        final com.norratia.android.ProfileSettingsFragment fragment;

        NetworkRowUpdater(com.norratia.android.ProfileSettingsFragment settingsFragment,
                          boolean isSignedIn, int networkIndex) {
            this.fragment = settingsFragment;
            this.index = networkIndex;
            this.signedIn = isSignedIn;
        }

        @Override
        public final void run() {
            if (!signedIn) {
                // signed out
                fragment.usernameViews.get(this.index).setText(NorratiaUtils.getString("norratiaNoAccountLinked"));
                fragment.signOutButtons.get(this.index).setBackgroundColor(NorratiaUtils.getColor("norratiaButtonActive"));
                fragment.signOutButtons.get(this.index).setText(NorratiaUtils.getString("norratiaSignIn"));
                fragment.signOutButtons.get(this.index).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Norratia.getAuthCenter();
                        NetworkRowUpdater.this.fragment.platforms.get(index).login(NetworkRowUpdater.this.fragment.activity);
                    }
                });
            } else {
                // signed in
                fragment.signOutButtons.get(this.index).setBackgroundColor(NorratiaUtils.getColor("norratiaButtonInactive"));
                fragment.signOutButtons.get(this.index).setText(NorratiaUtils.getString("norratiaSignOut"));
                fragment.signOutButtons.get(this.index).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        NetworkRowUpdater.this.fragment.platforms.get(index).logout();
                    }
                });
            }
        }
    }
}
