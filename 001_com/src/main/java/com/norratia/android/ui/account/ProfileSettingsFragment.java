/*
 * Builds the account settings screen. It also keeps that screen in step with sign-in changes and
 * voice overlay settings, and opens the legal pages. onCreateView fills five parallel lists, in
 * which one index is one account row, and later callbacks find a row by account name through
 * indexOfAccount. The fragment listens to the auth center from onCreateView until onDestroy, and
 * to ListenerRegistry only between onStart and onStop. Auth callbacks are moved onto the UI thread
 * with AuthStatusRunnable or an inline Runnable. SignOutDialogFragment confirms a sign-out, shows
 * the loading overlay, and relies on the auth callbacks to update the row.
 */
package com.norratia.android.ui.account;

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
import com.norratia.android.NorratiaSettings;
import com.norratia.android.ListenerRegistry;
import com.norratia.android.Norratia;
import com.norratia.android.social.SocialService;
import com.norratia.android.social.SocialServiceRegistry;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.components.TouchHighlightListener;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.status.TabBuilder;
import app.media.util.FileStorage;
import app.sdk.common.ui.BaseFragment;

import java.util.LinkedList;
import java.util.List;
import app.util.NorratiaUtils;

/**
 * Settings screen listing the Norratia account plus up to four enabled share-target accounts, each
 * with icon, name, username and a sign-in/out toggle. The lists accounts, icons, networkNameViews,
 * usernameViews and signOutToggles are parallel: index i in each refers to the same account.
 */
public class ProfileSettingsFragment extends BaseFragment
    implements AuthListener, ListenerRegistry.Listener
{
    /**
     * Root of the inflated layout. AuthStatusRunnable and SignOutDialogFragment use its parent to
     * host the loading overlay.
     */
    View rootView;
    List<SocialService> accounts = new LinkedList<SocialService>();
    List<ImageView> icons = new LinkedList<ImageView>();
    private List<TextView> networkNameViews = new LinkedList<TextView>();
    List<TextView> usernameViews = new LinkedList<TextView>();
    List<ToggleButton> signOutToggles = new LinkedList<ToggleButton>();
    private TextView voiceOverlayStatusText;
    private ToggleButton voiceOverlayToggle;

    @Override
    final public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Listen for auth changes.
        Norratia.getAuthCenter().addListener(this);

        rootView = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_profile_settings"), container,
                                    false);

        // Track relevant linked accounts.
        accounts.clear();
        // onCreateView can run again on the same fragment instance when its view is rebuilt.
        // Without these clears, rows from the old view would stay at the front of each list and
        // shift every index.
        icons.clear();
        networkNameViews.clear();
        usernameViews.clear();
        signOutToggles.clear();
        // Index 0 is always the Norratia account, so each list has at least one entry.
        accounts.add(SocialServiceRegistry.getService(SocialServiceRegistry.ServiceType.NORRATIA));
        // Share targets come from settings in fixed order, so account rows appear in that order
        // after the Norratia row.
        final int[] targets = {
            NorratiaSettings.getShareTarget1(),
            NorratiaSettings.getShareTarget2(),
            NorratiaSettings.getShareTarget3(),
            NorratiaSettings.getShareTarget4()
        };
        // Only services that support sharing get a row. With four targets of which two support
        // sharing, accounts ends up with three entries.
        for (int i = 0; i < targets.length; ++i) {
            SocialService account = SocialServiceRegistry.getService(targets[i]);
            if (account.isShareSupported())
                accounts.add(account);
        }

        // Inflate account views.
        LinearLayout layout = (LinearLayout) rootView.findViewById(NorratiaUtils.getResourceId("id", "settings_items"));
        for (int i = 0; i < accounts.size(); ++i) {
            // With attachToRoot true, inflate returns the parent layout rather than the new row.
            // Each lookup below therefore searches all rows, and it finds the new row's views only
            // because earlier rows' IDs were already cleared.
            View v = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_merge_platform"), layout, true);
            ImageView icon = (ImageView) v.findViewById(NorratiaUtils.getResourceId("id", "icon"));
            TextView name = (TextView) v.findViewById(NorratiaUtils.getResourceId("id", "network_name"));
            TextView username = (TextView) v.findViewById(NorratiaUtils.getResourceId("id", "username"));
            ToggleButton toggle = (ToggleButton) v.findViewById(NorratiaUtils.getResourceId("id", "sign_out"));

            // Clear IDs so the next item's views can be found in the shared parent.
            icon.setId(View.NO_ID);
            name.setId(View.NO_ID);
            username.setId(View.NO_ID);
            toggle.setId(View.NO_ID);

            icons.add(icon);
            networkNameViews.add(name);
            usernameViews.add(username);
            signOutToggles.add(toggle);
        }

        // Hide the last child view of the list.
        layout.getChildAt(layout.getChildCount() - 1).setVisibility(View.GONE);

        // Has to run after the loop, because it indexes the view lists it filled.
        refreshAccounts();

        // Voice overlay settings
        voiceOverlayStatusText = (TextView) rootView.findViewById(NorratiaUtils.getResourceId("id", "voice_overlay_status_text"));
        voiceOverlayToggle = (ToggleButton) rootView.findViewById(NorratiaUtils.getResourceId("id", "voice_overlay_button"));
        // The listener catches clicks only; refreshVoiceOverlayStatus sets the checked state in
        // code without triggering it.
        voiceOverlayToggle.setOnClickListener(new VoiceOverlayClickListener(this));

        refreshVoiceOverlayStatus();

        // Opens profile editing as a new screen on the current tab. AuthStatusRunnable hides this
        // row while the Norratia account is signed out.
        rootView.findViewById(NorratiaUtils.getResourceId("id", "editProfileLayout"))
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditProfileFragment nextFragment = new EditProfileFragment();

                    ((NorratiaActivity)getActivity()).getTabFragmentManager().pushToCurrentTab(nextFragment);
                }
            });

        rootView.findViewById(NorratiaUtils.getResourceId("id", "editProfileLayout"))
                .setOnTouchListener(new TouchHighlightListener());
        
        rootView.findViewById(NorratiaUtils.getResourceId("id", "termsOfServiceLayout"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // With no network a dialog is shown instead of opening the page; otherwise
                        // the terms page opens in an in-app URL fragment.
                        if (!FileStorage.isNetworkConnected()) {
                            NoInternetDialog dialog = new NoInternetDialog();
                            dialog.show((getActivity().getFragmentManager()), null);

                        } else {
                            String legalUrl = "https://www.videoshare.example/app/v2/legal/tos/";
                            TabBuilder.openUrlFragment(((NorratiaActivity)getActivity()), legalUrl);

                        }

                    }
                });

        rootView.findViewById(NorratiaUtils.getResourceId("id", "termsOfServiceLayout"))
                .setOnTouchListener(new TouchHighlightListener());


        // Same network check and in-app page opening as the terms row, for the privacy page.
        rootView.findViewById(NorratiaUtils.getResourceId("id", "privacyPolicyLayout"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (!FileStorage.isNetworkConnected()) {
                            NoInternetDialog dialog = new NoInternetDialog();
                            dialog.show((getActivity().getFragmentManager()), null);

                        } else {
                            String legalUrl = "https://www.videoshare.example/app/v2/legal/privacy/";
                            TabBuilder.openUrlFragment(((NorratiaActivity)getActivity()), legalUrl);
                        }

                    }
                });

        rootView.findViewById(NorratiaUtils.getResourceId("id", "privacyPolicyLayout"))
                .setOnTouchListener(new TouchHighlightListener());
                
        return rootView;
    }

    @Override
    final public void onStart() {
        super.onStart();
        // Settings change notifications arrive through onChanged only while the fragment is
        // started.
        ListenerRegistry.addListener(this);
    }

    @Override
    final public void onStop() {
        super.onStop();
        ListenerRegistry.removeListener(this);
    }

    @Override
    final public void onDestroy() {
        super.onDestroy();
        // Pairs with the addListener at the start of onCreateView.
        Norratia.getAuthCenter().removeListener(this);
    }

    /**
     * Re-reads both the account states and the voice overlay settings into the existing views.
     */
    public void reload() {
        refreshAccounts();
        refreshVoiceOverlayStatus();
    }

    /**
     * For each row, this sets the service name and the icon for the current login state, and
     * republishes that state through the auth center. The toggle and username text are not set
     * here; onAuthChange and onUsernameUpdate set them.
     */
    private void refreshAccounts() {
        for (int i = 0; i < accounts.size(); ++i) {
            networkNameViews.get(i).setText(accounts.get(i).getIconName());
            boolean authenticated = accounts.get(i).isLoggedIn();
            Norratia.getAuthCenter().authChange(accounts.get(i).getName(), authenticated);
            if (authenticated) {
                // A username update is published only for signed-in accounts, since only those
                // have a name to show.
                Norratia.getAuthCenter().usernameUpdated(accounts.get(i).getName());
            }
            icons.get(i).setImageResource(accounts.get(i).getIconId(authenticated));
        }
    }

    /**
     * The whole voice overlay section is hidden when the feature is unavailable. Otherwise the
     * status text and toggle follow the recording setting.
     */
    private void refreshVoiceOverlayStatus()
    {
        LinearLayout voiceOverlayContainer = (LinearLayout) rootView.findViewById(NorratiaUtils.getResourceId("id", "voice_overlay_container"));
        if(NorratiaSettings.getVoiceOverlayEnabled()) {
            voiceOverlayContainer.setVisibility(View.VISIBLE);

            // Labels name the action: with recording on, the toggle is unchecked and reads
            // disable; with recording off, it is checked and reads enable. getResourceId returns
            // an int, so setText(int) loads a string resource.
            if(NorratiaSettings.getVoiceRecordingOn()) {
                // on, voice overlay available
                voiceOverlayStatusText.setText(NorratiaUtils.getResourceId("string", "norratiaOn"));
                voiceOverlayToggle.setChecked(false);
                voiceOverlayToggle.setText(NorratiaUtils.getResourceId("string", "norratiaDisable"));
            } else {
                // off, voice overlay available
                voiceOverlayStatusText.setText(NorratiaUtils.getResourceId("string", "norratiaOff"));

                if (NorratiaSettings.getVoiceOverlayEnabled()) {
                    voiceOverlayToggle.setChecked(true);
                } else {
                    voiceOverlayToggle.setChecked(false);
                }
                voiceOverlayToggle.setText(NorratiaUtils.getResourceId("string", "norratiaEnable"));
            }
        } else {
            voiceOverlayContainer.setVisibility(View.GONE);

        }
    }

    @Override
    final public void onChanged()
    {
        // Called by ListenerRegistry.notifyListeners, for example after the voice overlay
        // listeners change the recording setting.
        refreshVoiceOverlayStatus();
    }

    @Override
    public void onAuthChange(String network, boolean isAuthenticated) {
        // A negative index means the network has no row on this screen, so the notice is ignored.
        int index = indexOfAccount(network);
        if (index < 0)
            return;

        // The notice may come from any thread, while views must be changed on the UI thread.
        getActivity().runOnUiThread(new AuthStatusRunnable(this, index, isAuthenticated, network));
    }

    @Override
    public void onUsernameUpdate(String network) {
        // final so the anonymous Runnable below can capture it.
        final int index = indexOfAccount(network);
        if (index < 0)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                usernameViews.get(index).setText(accounts.get(index).getUsername());
            }
        });
    }

    /**
     * Linear search by service name. It returns the first matching row, or -1 when no account has
     * that name.
     */
    private int indexOfAccount(String network) {
        for (int i = 0; i < accounts.size(); ++i) {
            if (accounts.get(i).getName().equals(network))
                return i;
        }
        return -1;
    }

    /**
     * Public and static, as the framework shows only such dialogs; it reads rootView from its
     * owner. A dialog the system recreates has lost its account and screen, so it closes.
     */
    @SuppressLint("ValidFragment")
    public static final class SignOutDialogFragment extends DialogFragment {
        /**
         * Both fields are null when the framework rebuilds the dialog through the public
         * no-argument constructor.
         */
        private SocialService account;
        private ProfileSettingsFragment owner;

        public SignOutDialogFragment() {
        }

        SignOutDialogFragment(SocialService account, ProfileSettingsFragment owner) {
            super();
            this.account = account;
            this.owner = owner;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // setShowsDialog(false) keeps onCreateDialog from running, since it would dereference
            // the missing account.
            if (account == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The title key is built from the account name, e.g. "norratiaConfirm" + "Norratia" +
            // "SignOut".
            String title = NorratiaUtils.getString("norratiaConfirm" + account.getName() + "SignOut");
            // The title key is looked up per service; the body is shared by all accounts.
            String body = NorratiaUtils.getString("norratiaAreYouSure");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The overlay is shown before logout. AuthStatusRunnable hides it when the signed-out
            // state is reported.
            builder.setPositiveButton(NorratiaUtils.getString("norratiaSignOut"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ViewGroup parent = (ViewGroup) owner.rootView.getParent();
                    TabBuilder.showLoadingOverlay(parent);
                    account.logout();
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                // A ToggleButton flips its checked state when clicked. Republishing the signed-in
                // state lets AuthStatusRunnable set the toggle back to unchecked.
                public void onClick(DialogInterface dialog, int id) {
                    // Set the account to authenticated if they hit cancel.
                    Norratia.getAuthCenter().authChange(account.getName(), true);
                }
            })
            .setTitle(title)
            .setMessage(body);

            return builder.create();
        }
    }
}
