package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norratia.android.social.SocialService;
import com.norratia.android.social.SocialServiceRegistry;

import app.sdk.common.ui.BaseFragment;
import app.util.NorratiaUtils;
import com.norratia.android.ui.util.TabBuilder;

/**
 * Settings screen with one row per account, plus voice overlay, edit profile and legal links.
 */
public class AccountSettingsFragment extends BaseFragment implements AuthListener, ListenerRegistry.Listener {
    // A dialog box for signing out of an account; public and static, as the framework shows only
    // such dialogs. A dialog the system recreates has lost its account and screen, so it closes.
    @SuppressLint("ValidFragment")
    public static final class SignOutDialogFragment extends DialogFragment {
        private SocialService account;
        private AccountSettingsFragment owner;
        
        public SignOutDialogFragment() {
        }
        
        /**
         * Creates a DialogFragment that signs a user out of the account when the Sign Out
         *     "button" is pressed.
         * @param account The account the user can sign out of.
         * @param owner The settings screen that shows it.
         */
        SignOutDialogFragment(SocialService account, AccountSettingsFragment owner) {
            this.account = account;
            this.owner = owner;
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (account == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        /**
         * Generates a sign out dialog box, with a Sign Out and Cancel button.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message, title;
            
            // The title key is built from the network id, so each network needs a matching
            // "norratiaConfirm<id>SignOut" string.
            title = NorratiaUtils.getString("norratiaConfirm" + account.getName() + "SignOut");
            message = NorratiaUtils.getString("norratiaAreYouSure");
            
            return new AlertDialog.Builder(getActivity())
                .setPositiveButton(NorratiaUtils.getString("norratiaSignOut"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The overlay stays up until AccountStatusUpdater sees the account signed
                        // out and hides it.
                        TabBuilder.showProgress((ViewGroup)owner.view.getParent());
                        account.logout();
                       }
                    })
                .setNegativeButton(android.R.string.cancel, null)
                .setTitle(title).setMessage(message).create();
        }
    }
    
    /**
     * Index order is fixed: 0 Facebook account, 1 Facebook share target, 2 Google, 3 YouTube.
     * Layout ids "icon_0" to "signOut_3" must match these indexes.
     */
    SocialService[] accounts = new SocialService[4];
    View view;
    NorratiaActivity activity;
    
    // This is the list of icons next to the username.
    private ImageView[] icons;
    // This is the list of network names.
    private TextView[] networkNames;
    // This is the list of usernames for each network.
    TextView[] usernames;
    // This is the list of buttons for signing in and out for every network.
    Button[] signOutButtons;
    
    private TextView voiceOverlayStatus;
    private Button voiceOverlayButton;
    
    public AccountSettingsFragment() {
        // All view arrays take their size from accounts, so adding an account needs a matching set
        // of layout ids.
        icons = new ImageView[accounts.length];
        networkNames = new TextView[accounts.length];
        usernames = new TextView[accounts.length];
        signOutButtons = new Button[accounts.length];
    }
    
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (NorratiaActivity)activity;
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Begin listening for authentication changes so that we can update the view accordingly.
        Norratia.getAuthCenter().addListener(this);
        
        // Inflate a default layout.
        view = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_profile_settings"), container, false);
        
        // Instantiate all of the accounts we use in configuring our sign in state.
        accounts[0] = SocialServiceRegistry.getService(SocialServiceRegistry.ServiceType.NORRATIA);
        accounts[1] = SocialServiceRegistry.getService(0);
        accounts[2] = SocialServiceRegistry.getService(1);
        accounts[3] = SocialServiceRegistry.getService(2);
        
        // Grab all of the views. Data is set later.
        for (int i = 0; i < accounts.length; ++i) {
            icons[i] = (ImageView)view.findViewById(NorratiaUtils.getResourceId("id", "icon_" + i));
            networkNames[i] = (TextView)view.findViewById(NorratiaUtils.getResourceId("id", "networkName_" + i));
            usernames[i] = (TextView)view.findViewById(NorratiaUtils.getResourceId("id", "username_" + i));
            signOutButtons[i] = (Button)view.findViewById(NorratiaUtils.getResourceId("id", "signOut_" + i));
        }
        
        // Must run after the view arrays are filled, as it updates them.
        refreshAccounts();
        
        // Must be looked up before updateVoiceOverlay, which writes to these views.
        voiceOverlayStatus = (TextView)view.findViewById(NorratiaUtils.getResourceId("id", "voice_overlay_status_text"));
        
        voiceOverlayButton = (Button)view.findViewById(NorratiaUtils.getResourceId("id", "voice_overlay_button"));
        voiceOverlayButton.setOnClickListener(new VoiceOverlayClickListener(this));
        
        updateVoiceOverlay();
        
        LinearLayout editProfileLayout = (LinearLayout)view.findViewById(NorratiaUtils.getResourceId("id", "editProfileLayout"));
        editProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                EditProfileFragment fragment = new EditProfileFragment();
                activity.getTabFragmentManager().addToCurrentTab(fragment);
            }
        });
        
        LinearLayout tosLayout = (LinearLayout)view.findViewById(NorratiaUtils.getResourceId("id", "termsOfServiceLayout"));
        tosLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (NorratiaUtils.isNetworkAvailable()) {
                    TabContent web = new TabContent();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", "https://www.norratia.com/tos/");
                    web.setArguments(bundle);
                    activity.getTabFragmentManager().addToCurrentTab(web);
                }
                else {
                    new NoInternetDialog().show(activity.getFragmentManager(), null);
                }
            }
        });
        
        LinearLayout privacyLayout = (LinearLayout)view.findViewById(NorratiaUtils.getResourceId("id", "privacyPolicyLayout"));
        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (NorratiaUtils.isNetworkAvailable()) {
                    TabContent web = new TabContent();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", "https://www.norratia.com/privacy/");
                    web.setArguments(bundle);
                    activity.getTabFragmentManager().addToCurrentTab(web);
                }
                else {
                    new NoInternetDialog().show(activity.getFragmentManager(), null);
                }
            }
        });
        
        return view;
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        // Registered only while resumed, so voice overlay changes made elsewhere while paused are
        // not shown until reload() runs.
        ListenerRegistry.addListener(this);
    }
    
    @Override
    public final void onPause() {
        super.onPause();
        ListenerRegistry.removeListener(this);
    }
    
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Stop listening for authentication changes.
        Norratia.getAuthCenter().removeListener(this);
    }
    
    public void reload() {
        refreshAccounts();
        updateVoiceOverlay();
    }
    
    // "Reloads" the account rows with the latest sign in state of every account.
    private void refreshAccounts() {
        // Set the icons.
        for (int i = 0; i < accounts.length; ++i)
            icons[i].setImageResource(accounts[i].getDefaultIconId());
        
        // Set the network names.
        for (int i = 0; i < accounts.length; ++i)
            networkNames[i].setText(accounts[i].getIconName());
        
        // Set the usernames or Sign In buttons update view.
        for (int i = 0; i < accounts.length; ++i) {
            boolean signedIn = accounts[i].isLoggedIn();
            // Pushes each account's state through the auth center so this fragment and any other
            // listeners update their rows through onAuthChanged.
            Norratia.getAuthCenter().authChange(accounts[i].getName(), signedIn);
            if (signedIn)
                Norratia.getAuthCenter().usernameUpdated(accounts[i].getName());
        }
    }
    
    private void updateVoiceOverlay() {
        final LinearLayout voiceOverlayContainer = (LinearLayout)view.findViewById(NorratiaUtils.getResourceId("id", "voice_overlay_container"));
        final View divider = view.findViewById(NorratiaUtils.getResourceId("id", "voice_overlay_divider"));
        if (NorratiaSettings.getVoiceOverlayEnabled()) {
            voiceOverlayContainer.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            if (Norratia.getSharedPreferences().getBoolean("voice_overlay_enabled", false)) {
                voiceOverlayStatus.setText(NorratiaUtils.getResourceId("string", "norratiaOn"));
                voiceOverlayButton.setBackgroundColor(NorratiaUtils.getColor("norratiaButtonInactive"));
                voiceOverlayButton.setText(NorratiaUtils.getResourceId("string", "norratiaDisable"));
            }
            else {
                voiceOverlayStatus.setText(NorratiaUtils.getResourceId("string", "norratiaOff"));
                // Always true here, as the outer branch already checked it, so the active colour
                // is always used.
                if (NorratiaSettings.getVoiceOverlayEnabled())
                    voiceOverlayButton.setBackgroundColor(NorratiaUtils.getColor("norratiaButtonActive"));
                else
                    voiceOverlayButton.setBackgroundColor(NorratiaUtils.getColor("norratiaButtonInactive"));
                voiceOverlayButton.setText(NorratiaUtils.getResourceId("string", "norratiaEnable"));
            }
        }
        else {
            voiceOverlayContainer.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }
    
    @Override
    public final void onChanged() {
        updateVoiceOverlay();
    }

    @Override
    public final void onAuthChange(String networkId, boolean isSignedIn) {
        final int index = indexOfNetwork(networkId);
        if (index < 0)
            return;
        
        // Row updates are posted to the UI thread because auth callbacks may arrive on another
        // thread.
        activity.runOnUiThread(new AccountStatusUpdater(this, isSignedIn, index));
        
        // The edit profile row is shown only while the "Norratia" network is signed in, but
        // indexOfNetwork returns early for any id not among the four accounts, so this branch
        // needs "Norratia" to be one of their ids.
        if ("Norratia".equals(networkId)) {
            final int visibility = isSignedIn ? View.VISIBLE : View.GONE;
            view.findViewById(NorratiaUtils.getResourceId("id", "editProfileLayout")).setVisibility(visibility);
            view.findViewById(NorratiaUtils.getResourceId("id", "firstDivider")).setVisibility(visibility);
        }
    }
    
    @Override
    public final void onUsernameUpdate(String networkId) {
        final int index = indexOfNetwork(networkId);
        if (index < 0)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                usernames[index].setText(accounts[index].getUsername());
            }
        });
    }
    
    /**
     * Returns -1 for an unknown network id; callers ignore such events.
     */
    private int indexOfNetwork(String networkId) {
        for (int i = 0; i < accounts.length; ++i)
            if (accounts[i].getName().equals(networkId))
                return i;
        return -1;
    }
}
