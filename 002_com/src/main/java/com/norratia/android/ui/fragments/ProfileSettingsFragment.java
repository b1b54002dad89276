/*
 * Builds the profile/settings tab: one row per social service (the NORRATIA service plus each
 * configured share target that supports sharing), a voice overlay switch, and links to the profile
 * editor and the terms and privacy pages. The rows are held in five parallel lists that share one
 * index, so row i's icon, network name, username and toggle all belong to accounts.get(i). Sign-in
 * state does not go straight into the rows. refreshAccounts reports each account's state to the
 * auth center, and onAuthChange and onUsernameUpdate then update the row on the UI thread; the
 * fragment is registered for these callbacks from onCreateView until onDestroyView. Voice overlay
 * changes go through NorratiaSettings and ListenerRegistry, and onChanged is received only between
 * onStart and onStop.
 */
package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norratia.android.AuthListener;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaSettings;
import com.norratia.android.ListenerRegistry;
import com.norratia.android.ui.account.EditProfileFragment;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.components.TouchHighlightListener;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.social.SocialService;
import com.norratia.android.social.SocialServiceRegistry;
import app.util.NorratiaUtils;
import app.sdk.common.ui.BaseFragment;

import java.util.LinkedList;
import java.util.List;

/**
 * The Profile/Settings main tab
 * 
 */
public class ProfileSettingsFragment extends BaseFragment implements AuthListener,
                                                                     ListenerRegistry.Listener
{

    /**
     * A dialog to check sign-out requests
     */
    @SuppressLint("ValidFragment")
    public static final class SignOutDialog extends DialogFragment
    {
        /** Account to log out of */
        private SocialService account;
        /** The settings screen that shows it (the framework shows only public static dialog classes) */
        private ProfileSettingsFragment owner;

        /**
         * Used by the system when it recreates this dialog; the account and its screen are then
         * gone, so the dialog closes (see onCreate).
         */
        public SignOutDialog()
        {
        }

        /**
         * Used by the sign-out toggle of a logged-in row. The owner is kept so the progress
         * indicator can be laid over the settings screen.
         */
        SignOutDialog(SocialService acc, ProfileSettingsFragment owner)
        {
            account = acc;
            this.owner = owner;
        }

        @Override
        public final void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // A dialog rebuilt through the public no-argument constructor has no account, so it is
            // neither shown nor kept; onCreateDialog reads the account's name and needs one.
            if (account == null)
            {
                setShowsDialog(false);
                dismiss();
            }
        }

        /**
         * Generates AlertDialog */
        public final Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // The title string key is built from the account name, so each service name needs a
            // matching "norratiaConfirm<name>SignOut" string resource.
            String title = NorratiaUtils.getString("norratiaConfirm" + account.getName() + "SignOut");
            String message = NorratiaUtils.getString("norratiaAreYouSure");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(NorratiaUtils.getString("norratiaSignOut"),
                                      new DialogInterface.OnClickListener() {
                                          public final void onClick(DialogInterface dialog,
                                                                    int which)
                                          {
                                              // The progress indicator covers the parent of the
                                              // settings root view; onAuthChange hides it when the
                                              // account is reported as signed out.
                                              TabBuilder.showProgress((ViewGroup) owner.rootView.getParent());
                                              account.logout();
                                          }
                                      }).setNegativeButton(android.R.string.cancel,
                                                           new DialogInterface.OnClickListener() {
                                                               public final void onClick(DialogInterface dialog,
                                                                                         int id)
                                                               {
                                                                   // A ToggleButton flips its checked state when
                                                                   // tapped, so the toggle is already checked here.
                                                                   // Reporting the account as still logged in lets
                                                                   // onAuthChange set the toggle back to unchecked with
                                                                   // the Sign out label.
                                                                   Norratia.getAuthCenter().authChange(account.getName(),
                                                                                                       true);
                                                               }
                                                           }).setTitle(title)
                   .setMessage(message);
            return builder.create();
        }
    }

    /** The root view for this fragment */
    View rootView;
    /** Social network account icons */
    List<ImageView> icons = new LinkedList<ImageView>();
    /** Network custom names */
    private List<TextView> networkNames = new LinkedList<TextView>();

    /** List of available sign-in/out toggles */
    List<ToggleButton> signOutToggles = new LinkedList<ToggleButton>();
    /** List of social network accounts that appear in profile tab */
    List<SocialService> accounts = new LinkedList<SocialService>();
    /** List of usernames */
    List<TextView> usernames = new LinkedList<TextView>();
    /** Status of voice overlay recording */
    private TextView voiceOverlayStatus;
    /** Voice overlay toggle */
    private ToggleButton voiceOverlayToggle;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState)
    {
        // Registered before any row exists because refreshAccounts below reports account states to
        // the auth center, and the rows are filled from its callbacks. It is removed in
        // onDestroyView.
        Norratia.getAuthCenter().addListener(this);

        // Inflated without attaching; the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(NorratiaUtils.getResourceId("layout",
                                                           "z_norratia_fragment_profile_settings"),
                                    container, false);

        // Fill the list of accounts
        accounts.clear();
        // onCreateView runs again whenever the view is rebuilt, so the lists are emptied;
        // otherwise indexes would point at rows from the old view.
        icons.clear();
        networkNames.clear();
        usernames.clear();
        signOutToggles.clear();
        // The NORRATIA service is always row 0, ahead of the share targets.
        accounts.add(SocialServiceRegistry.getService(SocialServiceRegistry.ServiceType.NORRATIA));
        // Each configured share target adds one row, after the fixed first row for the registry's
        // NORRATIA service; targets without share support are skipped, so there are between one and
        // five rows.
        int[] shareTargets = {NorratiaSettings.getShareTarget1(),
                              NorratiaSettings.getShareTarget2(),
                              NorratiaSettings.getShareTarget3(),
                              NorratiaSettings.getShareTarget4()};
        for (int i = 0; i < shareTargets.length; i++)
        {
            SocialService s = SocialServiceRegistry.getService(shareTargets[i]);
            // A target without share support gets no row, so row numbers need not match target
            // numbers. For example, if only targets 1 and 3 support sharing, they become rows 1
            // and 2.
            if (s.isShareSupported()) accounts.add(s);
        }

        // Get the linear layout that will contain the accounts
        LinearLayout linLayout = (LinearLayout) rootView.findViewById(NorratiaUtils.getResourceId("id",
                                                                                             "settings_items"));

        // Add the appropriate accounts
        for (int i = 0; i < accounts.size(); i++)
        {
            // Settings item
            View view;
            // With attachToRoot set to true, inflate returns linLayout itself rather than the new
            // row. The lookups below therefore search the whole list and return the first view
            // with each ID, which is why the IDs are cleared after each pass.
            view = inflater.inflate(NorratiaUtils.getResourceId("layout",
                                                           "z_norratia_merge_platform"),
                                    linLayout, true);
            // Icon
            ImageView image = (ImageView) view.findViewById(NorratiaUtils.getResourceId("id",
                                                                                   "icon"));
            TextView networkName = (TextView) view.findViewById(NorratiaUtils.getResourceId("id",
                                                                                       "network_name"));
            // Name (username)
            TextView name = (TextView) view.findViewById(NorratiaUtils.getResourceId("id",
                                                                                "username"));
            // Sign-out toggle
            ToggleButton signOutToggle = (ToggleButton) view.findViewById(NorratiaUtils.getResourceId("id",
                                                                                                 "sign_out"));
            // clear the IDs so the next inflated item can be looked up by the same IDs
            image.setId(View.NO_ID);
            networkName.setId(View.NO_ID);
            name.setId(View.NO_ID);
            signOutToggle.setId(View.NO_ID);

            // Appended in row order, which keeps the five lists aligned by index.
            icons.add(image);
            networkNames.add(networkName);
            usernames.add(name);
            signOutToggles.add(signOutToggle);
        }
        // Hide the last divider
        linLayout.getChildAt(linLayout.getChildCount() - 1).setVisibility(View.GONE);

        // Runs only after every row exists, because the auth center callbacks it triggers index
        // into the row lists.
        refreshAccounts();

        // Voice controls are initialized separately
        voiceOverlayStatus = (TextView) rootView.findViewById(NorratiaUtils.getResourceId("id",
                                                                                     "voice_overlay_status_text"));
        voiceOverlayToggle = (ToggleButton) rootView.findViewById(NorratiaUtils.getResourceId("id",
                                                                                         "voice_overlay_button"));
        // Each click works from the saved recording setting, not from the toggle's own checked
        // state.
        voiceOverlayToggle.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                // toggle voice recording; turning it on asks for confirmation first
                boolean newState = !NorratiaSettings.getVoiceRecordingOn();
                // When the device has the overlay disabled, only a notice is shown and no setting
                // changes.
                if (!NorratiaSettings.getVoiceOverlayEnabled())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
                    AlertDialog dialog = builder.setTitle(NorratiaUtils.getResourceId("string",
                                                                                 "norratiaVoiceOverlayDisabled"))
                                                .setMessage(NorratiaUtils.getResourceId("string",
                                                                                   "norratiaVoiceOverlayDisabledDevice"))
                                                .setNeutralButton(NorratiaUtils.getResourceId("string",
                                                                                         "norratiaOk"),
                                                                  null)
                                                .create();
                    dialog.show();
                }
                else if (newState)
                {
                    // Turning recording on needs confirmation; choosing Not now leaves the setting
                    // off.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
                    AlertDialog dialog = builder.setTitle(NorratiaUtils.getResourceId("string",
                                                                                 "norratiaEnableVoiceOverlay"))
                                                .setMessage(NorratiaUtils.getResourceId("string",
                                                                                   "norratiaVoiceOverlayEnabledFuture"))
                                                .setNegativeButton(NorratiaUtils.getResourceId("string",
                                                                                          "norratiaNotNow"),
                                                                   null)
                                                .setPositiveButton(NorratiaUtils.getResourceId("string",
                                                                                          "norratiaEnable"),
                                                                   new DialogInterface.OnClickListener() {
                                                                       public void onClick(DialogInterface dialog,
                                                                                           int which)
                                                                       {
                                                                           // While the fragment is started, notifyListeners
                                                                           // reaches onChanged, which redraws the overlay row
                                                                           // from the new setting.
                                                                           NorratiaSettings.setVoiceRecordingOn(true);
                                                                           ListenerRegistry.notifyListeners();
                                                                       }
                                                                   })
                                                .create();
                    dialog.show();
                }
                else
                {
                    // Turning recording off takes effect at once, with no dialog.
                    NorratiaSettings.setVoiceRecordingOn(false);
                    ListenerRegistry.notifyListeners();
                }
            }
        });
        // Sets the overlay row's visibility and labels from the current settings before any
        // onChanged arrives.
        refreshVoiceOverlay();

        // Open the profile editor
        LinearLayout editProfileLayout = (LinearLayout) rootView.findViewById(NorratiaUtils.getResourceId("id",
                                                                                                     "editProfileLayout"));
        editProfileLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                EditProfileFragment f = new EditProfileFragment();
                ((NorratiaActivity) getHostActivity()).getTabFragmentManager().pushToCurrentTab(f);
            }
        });
        // Each of the three link rows gets a touch highlight listener as well as its click
        // listener.
        editProfileLayout.setOnTouchListener(new TouchHighlightListener());

        // Show Terms Of Service web page
        LinearLayout termsOfService = (LinearLayout) rootView.findViewById(NorratiaUtils.getResourceId("id",
                                                                                                  "termsOfServiceLayout"));
        termsOfService.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Without a network connection the page is not opened, and a NoInternetDialog is
                // shown instead.
                if (!NorratiaUtils.isNetworkAvailable())
                {
                    NoInternetDialog dialog = new NoInternetDialog();
                    dialog.show(getHostActivity().getFragmentManager(), null);
                    return;
                }
                TabBuilder.showWebPage((NorratiaActivity) getHostActivity(),
                                       "https://www.videosdk.example/app/v2/legal/tos/");
            }
        });
        termsOfService.setOnTouchListener(new TouchHighlightListener());

        // Show the Privacy Policy web page
        LinearLayout privacyPolicy = (LinearLayout) rootView.findViewById(NorratiaUtils.getResourceId("id",
                                                                                                 "privacyPolicyLayout"));
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Same network check as the terms link.
                if (!NorratiaUtils.isNetworkAvailable())
                {
                    NoInternetDialog dialog = new NoInternetDialog();
                    dialog.show(getHostActivity().getFragmentManager(), null);
                    return;
                }
                TabBuilder.showWebPage((NorratiaActivity) getHostActivity(),
                                       "https://www.videosdk.example/app/v2/legal/privacy/");
            }
        });
        privacyPolicy.setOnTouchListener(new TouchHighlightListener());

        return rootView;
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        // Voice setting notifications arrive only between onStart and onStop, while the auth
        // listener lives as long as the view.
        ListenerRegistry.addListener(this);
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        ListenerRegistry.removeListener(this);
    }

    @Override
    public final void onDestroyView()
    {
        super.onDestroyView();
        // Pairs with the addListener at the start of onCreateView, so auth callbacks stop once the
        // rows they index are gone.
        Norratia.getAuthCenter().removeListener(this);
    }

    /**
     * Reload all text
     */
    public void reload()
    {
        // Sends every account's state again and redraws the overlay row; the account rows are
        // updated through the auth callbacks.
        refreshAccounts();
        refreshVoiceOverlay();
    }

    /**
     * Update displayed sign-in/out status
     */
    private void refreshAccounts()
    {
        // Toggle and username text are never set here. They are set only in onAuthChange and
        // onUsernameUpdate, which is why each account's state is passed to the auth center this
        // fragment listens to.
        for (int i = 0; i < accounts.size(); i++)
        {
            networkNames.get(i).setText(accounts.get(i).getIconName());

            boolean isLoggedIn = accounts.get(i).isLoggedIn();
            Norratia.getAuthCenter().authChange(accounts.get(i).getName(), isLoggedIn);
            // A username is requested only for a logged-in account; a logged-out row gets the
            // no-account text in onAuthChange instead.
            if (isLoggedIn) Norratia.getAuthCenter().usernameUpdated(accounts.get(i).getName());
            int resourceId = accounts.get(i).getIconId(isLoggedIn);
            icons.get(i).setImageResource(resourceId);
        }
    }

    /**
     * Updates the voice overlay UI.
     */
    private void refreshVoiceOverlay()
    {
        LinearLayout voiceOverlay = (LinearLayout) rootView.findViewById(NorratiaUtils.getResourceId("id",
                                                                                                "voice_overlay_container"));
        // If the device has the overlay disabled, the whole overlay row is hidden and nothing else
        // is updated.
        if (!NorratiaSettings.getVoiceOverlayEnabled())
        {
            voiceOverlay.setVisibility(View.GONE);
            return;
        }
        voiceOverlay.setVisibility(View.VISIBLE);
        // The toggle's checked state is the reverse of the recording setting. Recording on shows
        // the toggle unchecked with Disable, and recording off shows it checked with Enable.
        if (NorratiaSettings.getVoiceRecordingOn())
        {
            voiceOverlayStatus.setText(NorratiaUtils.getResourceId("string", "norratiaOn"));
            voiceOverlayToggle.setChecked(false);
            voiceOverlayToggle.setText(NorratiaUtils.getResourceId("string", "norratiaDisable"));
        }
        else
        {
            voiceOverlayStatus.setText(NorratiaUtils.getResourceId("string", "norratiaOff"));
            if (NorratiaSettings.getVoiceOverlayEnabled()) voiceOverlayToggle.setChecked(true);
            else voiceOverlayToggle.setChecked(false);
            voiceOverlayToggle.setText(NorratiaUtils.getResourceId("string", "norratiaEnable"));
        }
    }

    @Override
    public final void onChanged()
    {
        // Only the voice overlay depends on ListenerRegistry notifications; the account rows
        // follow the auth callbacks.
        refreshVoiceOverlay();
    }

    public void onAuthChange(final String name, final boolean isLoggedIn)
    {
        final int index = indexOfAccount(name);
        // Names that match no row are ignored.
        if (index < 0) return;
        // All view changes are posted to the UI thread. The index is resolved before posting and
        // captured as a final value.
        getHostActivity().runOnUiThread(new Runnable() {
            public void run()
            {
                icons.get(index).setImageResource(accounts.get(index).getIconId(isLoggedIn));

                if (!isLoggedIn)
                {
                    // A signed-out report ends any sign-out in progress, so the progress indicator
                    // shown by SignOutDialog is hidden here.
                    TabBuilder.hideProgress((ViewGroup) rootView.getParent());
                    usernames.get(index).setText(NorratiaUtils.getString("norratiaNoAccountLinked"));
                    // A signed-out row shows the toggle checked with the Sign in label. The click
                    // listener is replaced at every state change, so the row always has exactly
                    // one action.
                    signOutToggles.get(index).setChecked(true);
                    signOutToggles.get(index).setText(NorratiaUtils.getString("norratiaSignIn"));
                    signOutToggles.get(index).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (!NorratiaUtils.isNetworkAvailable())
                            {
                                NoInternetDialog dialog = new NoInternetDialog();
                                dialog.show(getHostActivity().getFragmentManager(), null);
                                return;
                            }
                            accounts.get(index).login(getHostActivity());
                        }
                    });
                }
                else
                {
                    // A signed-in row shows the toggle unchecked with Sign out, and a tap asks for
                    // confirmation through SignOutDialog before logging out.
                    signOutToggles.get(index).setChecked(false);
                    signOutToggles.get(index).setText(NorratiaUtils.getString("norratiaSignOut"));
                    signOutToggles.get(index).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            // This fragment is passed as the owner so the dialog can lay the
                            // progress indicator over its view.
                            ProfileSettingsFragment.SignOutDialog newFragment = new ProfileSettingsFragment.SignOutDialog(accounts.get(index), ProfileSettingsFragment.this);
                            newFragment.show(getHostActivity().getFragmentManager(), null);
                        }
                    });
                }

                // The profile editor and its divider are shown only while the account named
                // "Norratia" is logged in.
                if ("Norratia".equals(name))
                {
                    int editVisibility = isLoggedIn ? View.VISIBLE : View.GONE;
                    rootView.findViewById(NorratiaUtils.getResourceId("id", "editProfileLayout")).setVisibility(editVisibility);
                    rootView.findViewById(NorratiaUtils.getResourceId("id", "firstDivider")).setVisibility(editVisibility);
                }
            }
        });
    }

    public void onUsernameUpdate(String name)
    {
        final int index = indexOfAccount(name);
        if (index < 0) return;
        getHostActivity().runOnUiThread(new Runnable() {
            public void run()
            {
                // The username is read from the account when the posted task runs, not passed in
                // with the callback.
                usernames.get(index).setText(accounts.get(index).getUsername());
            }
        });
    }

    /**
     * Get index of a specified account based on name
     * 
     * @param name
     *            account name
     * @return index of account (-1 if no account found)
     */
    private int indexOfAccount(String name)
    {
        // Returns the first match. If two rows have the same service name, only the first row ever
        // receives auth and username updates.
        for (int i = 0; i < this.accounts.size(); i++)
        {
            if (this.accounts.get(i).getName().equals(name))
            {
                return i;
            }
        }
        return -1;
    }
}
