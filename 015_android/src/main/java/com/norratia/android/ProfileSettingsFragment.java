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

import a.a.a.a.KC_e;
import a.a.a.c.KC_a;

/**
 * Allows a user to manage their Account and Settings.
 */

public class ProfileSettingsFragment extends KC_e
        implements AuthListener, SignInStatusNotifier.SignInStatusListener {
    /**
     * The first entry is always the ProfileItem added in the view callback, so each platform's
     * index matches the index of its row views in the four parallel lists below.
     */
    List<com.norratia.android.platform.SharePlatform> platforms = new LinkedList<com.norratia.android.platform.SharePlatform>();

    /**
     * These four lists are filled in step with platforms, one view per platform, and are indexed
     * by the same position.
     */
    private List<ImageView> platformIcons = new LinkedList<ImageView>();
    private List<TextView> networkNameViews = new LinkedList<TextView>();
    List<TextView> usernameViews = new LinkedList<TextView>();
    List<Button> signOutButtons = new LinkedList<Button>();
    NorratiaActivity activity;

    View rootView;
    private TextView voiceOverlayStatusText;
    private Button voiceOverlayButton;

    // Lifecycle callback for the Fragment.
    @Override
    public final void a(Activity activity) {
        super.a(activity);
        // The cast requires the hosting Activity to be a NorratiaActivity; any other host throws
        // ClassCastException here.
        this.activity = (NorratiaActivity) activity;
    }

    // Inflate the view for the Fragment.
    @Override
    public final View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The listener is added on every view inflation and removed only in e(), so a view
        // recreated before destruction registers this fragment again.
        Norratia.getAuthCenter().addListener(this);
        rootView = inflater.inflate(Norratia.getResourceIdByName("layout",
                "z_norratia_fragment_profile_settings"), container, false);
        // Platforms are appended on each inflation without clearing the list, so a second
        // inflation would double the rows and the list contents.
        platforms.add(new com.norratia.android.platform.ProfileItem(activity));

        int[] shareTargets = Norratia.getShareTargets();
        for (int i = 0; i < shareTargets.length; i++) {
            com.norratia.android.platform.SharePlatform platform = null;
            switch (shareTargets[i]) {
                case 0:
                    platform = new com.norratia.android.platform.SocialPlatformOne();
                    break;
                case 1:
                    platform = new com.norratia.android.platform.SocialPlatformTwo();
                    break;
                case 2:
                    platform = new com.norratia.android.platform.SocialPlatformThree();
                    break;
                // Any share target id other than 0, 1 or 2 falls back to the default platform
                // rather than being skipped.
                default:
                    platform = new com.norratia.android.platform.SocialPlatformDefault();
                    break;
            }
            // Unavailable platforms get no row, so rows and list indices cover only the available
            // ones.
            if (platform.isAvailable()) {
                platforms.add(platform);
            }
        }

        LinearLayout settingsLayout = (LinearLayout) rootView
                .findViewById(Norratia.getResourceIdByName("id", "settings_items"));
        for (com.norratia.android.platform.SharePlatform platform : platforms) {
            // With attachToRoot true, inflate returns settingsLayout itself, so the lookups below
            // find the first views still carrying these ids, the ones from this pass.
            View view = inflater.inflate(
                    Norratia.getResourceIdByName("layout", "z_norratia_merge_platform"),
                    settingsLayout, true);

            ImageView icon = (ImageView) view.findViewById(Norratia.getResourceIdByName("id",
                    "icon"));
            TextView networkName = (TextView) view.findViewById(Norratia.getResourceIdByName("id",
                    "network_name"));
            TextView username = (TextView) view.findViewById(Norratia.getResourceIdByName("id",
                    "username"));
            Button signOut = (Button) view.findViewById(Norratia.getResourceIdByName("id",
                    "sign_out"));

            // Clearing the ids stops the next pass's findViewById from returning this row's views
            // again.
            icon.setId(-1);
            networkName.setId(-1);
            username.setId(-1);
            signOut.setId(-1);

            platformIcons.add(icon);
            networkNameViews.add(networkName);
            usernameViews.add(username);
            signOutButtons.add(signOut);
        }
        // Hides the last child of the settings list, which belongs to the last inflated row; this
        // fails if no rows were added and the layout is empty.
        settingsLayout.getChildAt(settingsLayout.getChildCount() - 1).setVisibility(View.GONE);

        // Must run after the rows exist, since refreshPlatforms indexes the view lists by platform
        // position.
        refreshPlatforms();
        voiceOverlayStatusText = (TextView) rootView.findViewById(Norratia.getResourceIdByName("id",
                "voice_overlay_status_text"));
        voiceOverlayButton = (Button) rootView.findViewById(Norratia.getResourceIdByName("id",
                "voice_overlay_button"));
        // Toggles the stored voice overlay preference.
        voiceOverlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                SharedPreferences prefs = Norratia.getSharedPreferences();
                boolean enabled = prefs.getBoolean("voice_overlay_enabled", false);
                // commit() writes synchronously, so updateVoiceOverlay reads the new value
                // straight after.
                prefs.edit().putBoolean("voice_overlay_enabled", !enabled).commit();
                updateVoiceOverlay();
            }
        });
        updateVoiceOverlay();

        LinearLayout editProfileLayout = (LinearLayout) rootView.findViewById(Norratia
                .getResourceIdByName("id", "editProfileLayout"));
        editProfileLayout.setOnClickListener(new View.OnClickListener() {
            public final void onClick(final View v) {
                EditProfileFragment editProfileFragment = new EditProfileFragment();
                activity.getTabFragmentManager().pushFragment(editProfileFragment);
            }
        });

        LinearLayout termsOfServiceLayout = (LinearLayout) rootView.findViewById(Norratia
                .getResourceIdByName("id", "termsOfServiceLayout"));
        termsOfServiceLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Signed-out users get the login dialog instead of the page.
                if (!KC_a.a()) {
                    DialogFragment newFragment = new LoginRequiredDialog();
                    newFragment.show(activity.getFragmentManager(), null);
                } else {
                    WebPageFragment webPageFragment = new WebPageFragment();
                    Bundle args = new Bundle();
                    args.putString("url", "https://www.norratia.com/tos/");
                    webPageFragment.f(args);
                    activity.getTabFragmentManager().pushFragment(webPageFragment);
                }
            }
        });

        LinearLayout privacyPolicyLayout = (LinearLayout) rootView.findViewById(Norratia
                .getResourceIdByName("id", "privacyPolicyLayout"));
        privacyPolicyLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!KC_a.a()) {
                    DialogFragment newFragment = new LoginRequiredDialog();
                    newFragment.show(activity.getFragmentManager(), null);
                } else {
                    WebPageFragment webPageFragment = new WebPageFragment();
                    Bundle args = new Bundle();
                    args.putString("url", "https://www.norratia.com/privacy/");
                    webPageFragment.f(args);
                    activity.getTabFragmentManager().pushFragment(webPageFragment);
                }
            }
        });

        return rootView;
    }

    // Registers with the status notifier.
    @Override
    public final void o() {
        super.o();

        SignInStatusNotifier.addListener(this);
    }

    // Unregisters from the status notifier.
    @Override
    public final void p() {
        super.p();

        SignInStatusNotifier.removeListener(this);
    }

    // Called when the Fragment is being destroyed.
    @Override
    public final void e() {
        super.e();
        Norratia.getAuthCenter().removeListener(this);
    }

    public void reload() {
        refreshPlatforms();
        updateVoiceOverlay();
    }

    private void refreshPlatforms() {
        for (int i = 0; i < platforms.size(); i++) {
            platformIcons.get(i).setImageResource(platforms.get(i).getIconResourceId());
            networkNameViews.get(i).setText(platforms.get(i).getDisplayName());
            boolean isSignedIn = platforms.get(i).isSignedIn();
            // Each notification comes back to this fragment through the auth listener, which sets
            // the sign-in button and username for that row.
            Norratia.getAuthCenter().notifySignInStatusChanged(platforms.get(i).getName(), isSignedIn);
            if (isSignedIn) {
                Norratia.getAuthCenter().notifyUsernameChanged(platforms.get(i).getName());
            }
        }
    }

    private void updateVoiceOverlay() {
        LinearLayout voiceOverlayLayout = (LinearLayout) rootView.findViewById(Norratia
                .getResourceIdByName("id", "voice_overlay_container"));
        if (Norratia.voiceOverlayEnabled()) {
            voiceOverlayLayout.setVisibility(View.VISIBLE);
            if (Norratia.getSharedPreferences().getBoolean("voice_overlay_enabled", false)) {
                voiceOverlayStatusText.setText(Norratia.getResourceIdByName("string",
                        "norratiaOn"));
                voiceOverlayButton.setBackgroundColor(Norratia.getColor2("norratiaButtonInactive"));
                voiceOverlayButton.setText(Norratia.getResourceIdByName("string",
                        "norratiaDisable"));
            } else {
                voiceOverlayStatusText.setText(Norratia.getResourceIdByName("string",
                        "norratiaOff"));
                // This check is always true here, because the outer branch already requires
                // voiceOverlayEnabled().
                if (Norratia.voiceOverlayEnabled()) {
                    voiceOverlayButton.setBackgroundColor(Norratia.getColor2("norratiaButtonActive"));
                } else {
                    voiceOverlayButton.setBackgroundColor(Norratia.getColor2("norratiaButtonInactive"));
                }
                voiceOverlayButton.setText(Norratia.getResourceIdByName("string",
                        "norratiaEnable"));
            }
        } else {
            voiceOverlayLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onStatusChanged() {
        updateVoiceOverlay();
    }

    @Override
    public final void onSignInStatusChanged(String platformName, final boolean signedIn) {
        final int positionInList;
        // Names from other sources that have no row here are ignored.
        if ((positionInList = indexOfPlatform(platformName)) < 0) {
            return;
        }

        // Row updates are posted to the UI thread because sign-in callbacks may arrive on other
        // threads.
        activity.runOnUiThread(new Runnable() {
            public final void run() {
                if (!signedIn) {
                    // Takes down whatever the sign-out dialog put up on the parent view once the
                    // platform reports signed out.
                    KC_a.b((ViewGroup) rootView.getParent());
                    usernameViews.get(positionInList).setText(
                            Norratia.getString("norratiaNoAccountLinked"));
                    signOutButtons.get(positionInList).setBackgroundColor(
                            Norratia.getColor2("norratiaButtonActive"));
                    signOutButtons.get(positionInList).setText(
                            Norratia.getString("norratiaSignIn"));
                    signOutButtons.get(positionInList).setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    if (!KC_a.a()) {
                                        DialogFragment newFragment = new LoginRequiredDialog();
                                        newFragment.show(activity.getFragmentManager(), null);
                                    } else {
                                        platforms.get(positionInList).signIn(activity);
                                    }
                                }
                            });
                } else {
                    signOutButtons.get(positionInList).setBackgroundColor(
                            Norratia.getColor2("norratiaButtonInactive"));
                    signOutButtons.get(positionInList).setText(
                            Norratia.getString("norratiaSignOut"));
                    signOutButtons.get(positionInList).setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    DialogFragment newFragment = new SignOutDialogFragment(
                                            platforms.get(positionInList));
                                    newFragment.show(activity.getFragmentManager(), null);
                                }
                            });
                }
            }
        });
        // Runs on the calling thread, not inside the posted Runnable, so it changes views off the
        // UI thread if the caller is on one.
        if ("Norratia".equals(platformName)) {
            // The edit-profile entry and its divider are shown only while the Norratia account is
            // signed in.
            int visibility = signedIn ? LinearLayout.VISIBLE : LinearLayout.GONE;
            rootView.findViewById(
                    Norratia.getResourceIdByName("id", "editProfileLayout")).setVisibility(
                    visibility);
            rootView.findViewById(Norratia.getResourceIdByName("id", "firstDivider"))
                    .setVisibility(visibility);
        }
    }

    @Override
    public final void onUsernameChanged(String platformName) {
        final int positionInList;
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
     * Returns the first platform whose getName() matches exactly, or -1 when none does.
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
     * Dialog to confirm Sign-Out action.
     */
    @SuppressLint("ValidFragment")
    final class SignOutDialogFragment extends DialogFragment {
        private com.norratia.android.platform.SharePlatform platform;

        SignOutDialogFragment(com.norratia.android.platform.SharePlatform platform) {
            this.platform = platform;
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            // The title resource name is built from the platform name, so every platform needs a
            // string named norratiaConfirm<Name>SignOut.
            String confirmSignOutString = Norratia.getString("norratiaConfirm"
                    + this.platform.getName() + "SignOut");
            String areYouSureString = Norratia.getString("norratiaAreYouSure");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(Norratia.getString("norratiaSignOut"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Puts up a view on the parent for the length of the sign-out, until
                            // the signed-out callback takes it down.
                            KC_a.a((ViewGroup) rootView.getParent());
                            platform.signOut();
                        }
                    }).setNegativeButton(android.R.string.cancel, null)
                    .setTitle(confirmSignOutString).setMessage(areYouSureString);

            return builder.create();
        }
    }
}
