/*
 * Shows four account slots, each with an icon, a network name, a username and a sign-in or
 * sign-out button, plus rows that open edit profile, terms of service and privacy policy. Slot 0
 * is the Norratia service and slots 1 to 3 are registry services 0 to 2. The fragment is
 * registered with the auth center as a listener while its view exists. refreshAccounts reports
 * each provider's state there, and onAuthChange and onUsernameUpdate redraw the slot whose
 * provider name matches. SignOutDialog shows progress and calls logout, and a disconnect received
 * in onAuthChange hides that progress again.
 */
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

import android.support.v4.app.Fragment;
import app.util.NorratiaUtils;
import com.norratia.android.ui.util.TabBuilder;

public class SettingsFragment extends Fragment implements AuthListener
{
	NorratiaActivity activity;
	/**
	 * These arrays are parallel: slot i in each of them belongs to authProviders[i]. The loops
	 * assume exactly 4 slots.
	 */
	SocialService[] authProviders = new SocialService[4];
	View view;
	private ImageView[] icons = new ImageView[4];
	private TextView[] networkNames = new TextView[4];
	TextView[] usernameViews = new TextView[4];
	Button[] signOutButtons = new Button[4];
	
	@Override
	public final void onAttach(Activity context)
	{
		super.onAttach(context);
		
		activity = (NorratiaActivity)context;
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
	{
		// Registration here is paired with removal in onDestroyView.
		Norratia.getAuthCenter().addListener(this);
		view = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_profile_settings"), container, false);
		
		authProviders[0] = SocialServiceRegistry.getService(SocialServiceRegistry.ServiceType.NORRATIA);
		authProviders[1] = SocialServiceRegistry.getService(0);
		authProviders[2] = SocialServiceRegistry.getService(1);
		authProviders[3] = SocialServiceRegistry.getService(2);
		
		// The layout must define icon_0 to icon_3, networkName_0 to networkName_3, username_0 to
		// username_3 and signOut_0 to signOut_3. refreshAccounts dereferences every one of them.
		for (int i = 0; i < 4; i++) {
			icons[i] = 			(ImageView)view.findViewById(NorratiaUtils.getResourceId("id",
						"icon_" + i));
			networkNames[i] = 	(TextView)view.findViewById(NorratiaUtils.getResourceId("id",
						"networkName_" + i));
			usernameViews[i] = 	(TextView)view.findViewById(NorratiaUtils.getResourceId("id",
						"username_" + i));
			signOutButtons[i] = (Button)view.findViewById(NorratiaUtils.getResourceId("id",
						"signOut_" + i));
		}
		
		// Runs after the views and providers are filled in, because it writes to every slot.
		refreshAccounts();
		
		LinearLayout editProfileLayout = (LinearLayout)view.findViewById(NorratiaUtils.getResourceId("id", "editProfileLayout"));
		editProfileLayout.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View clickedView) {
				EditProfileFragment fragment = new EditProfileFragment();
				activity.getTabFragmentManager().addToCurrentTab(fragment);
			}
		});
		
		LinearLayout termsOfService = (LinearLayout)view.findViewById(NorratiaUtils.getResourceId("id", "termsOfServiceLayout"));
		termsOfService.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View clickedView) {
				if (!NorratiaUtils.isNetworkAvailable()) {
					new NoInternetDialog().show(activity.getFragmentManager(), null);
				}
				else {
					// A plain TabContent given a "url" argument is used to show the terms page.
					TabContent webFragment = new TabContent();
					Bundle args = new Bundle();
					args.putString("url", "https://www.videoshare.example/tos/");
					webFragment.setArguments(args);
					activity.getTabFragmentManager().addToCurrentTab(webFragment);
				}
			}
		});
		
		LinearLayout privacyPolicy = (LinearLayout)view.findViewById(NorratiaUtils.getResourceId("id", "privacyPolicyLayout")); 
		privacyPolicy.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View clickedView) {
				if (!NorratiaUtils.isNetworkAvailable()) {
					new NoInternetDialog().show(activity.getFragmentManager(), null);
				}
				else {
					TabContent webFragment = new TabContent();
					Bundle args = new Bundle();
					args.putString("url", "https://www.videoshare.example/privacy/");
					webFragment.setArguments(args);
					activity.getTabFragmentManager().addToCurrentTab(webFragment);
				}
			}
		});
		return view;
	}
	
	@Override
	public final void onDestroyView()
	{
		super.onDestroyView();
		
		Norratia.getAuthCenter().removeListener(this);
	}

    /**
     * Re-reports every provider's state, so each slot is redrawn.
     */
    public void reload() {
        refreshAccounts();
    }

	private void refreshAccounts()
	{
		for (int i = 0; i < 4; i++) {
			icons[i].setImageResource(authProviders[i].getDefaultIconId());
		}
		for (int i = 0; i < 4; i++) {
			networkNames[i].setText(authProviders[i].getIconName());
		}
		
		for (int i = 0; i < 4; i++) {
			boolean loggedIn = authProviders[i].isLoggedIn();
			// Every provider is reported, even one whose state has not changed. The username is
			// announced only for those that are logged in.
			Norratia.getAuthCenter().authChange(authProviders[i].getName(), loggedIn);
			if (loggedIn) {
				Norratia.getAuthCenter().usernameUpdated(authProviders[i].getName());
			}
		}
	}
	
	@Override
	public final void onAuthChange(String provider, final boolean connected)
    {
		// Names that match no slot are ignored.
		final int index = indexOfProvider(provider);
		if (index < 0) { return; }
		
		// Slot views are changed inside runOnUiThread, so the change runs on the UI thread
		// whichever thread delivered the callback.
		activity.runOnUiThread(new Runnable() {
			public final void run()
			{
				if (!connected) {
					// Hides the progress that SignOutDialog showed on the same parent view.
					ViewGroup contentView = (ViewGroup)view.getParent();
					TabBuilder.hideProgress(contentView);
					
					usernameViews[index].setText(NorratiaUtils.getString("norratiaNoAccountLinked"));
					signOutButtons[index].setBackgroundColor(NorratiaUtils.getColor("norratiaButtonActive"));
					signOutButtons[index].setText(NorratiaUtils.getString("norratiaSignIn"));
					signOutButtons[index].setOnClickListener(new View.OnClickListener() {
						public final void onClick(View v)
						{
							if (!NorratiaUtils.isNetworkAvailable()) {
								new NoInternetDialog().show(activity.getFragmentManager(), null);
							}
							else {
								// Offline, sign-in is replaced by the no-internet dialog.
								authProviders[index].login(activity);
							}
						}
					});
				}
				else {
					signOutButtons[index].setBackgroundColor(NorratiaUtils.getColor("norratiaButtonInactive"));
					signOutButtons[index].setText(NorratiaUtils.getString("norratiaSignOut"));
					signOutButtons[index].setOnClickListener(new View.OnClickListener() {
						public final void onClick(View v)
						{
							// The dialog gets this slot's provider and this fragment, which it
							// needs in order to show progress.
							SignOutDialog dialog = new SignOutDialog(authProviders[index], SettingsFragment.this);
							dialog.show(activity.getFragmentManager(), null);
						}
					});
				}
			}
		});
		
		// Only the Norratia connection shows or hides the edit profile row and its divider. This
		// runs directly on the calling thread, not inside the runnable above.
		if ("Norratia".equals(provider)) {
			int visibility = ((connected) ? View.VISIBLE : View.GONE);
			view.findViewById(NorratiaUtils.getResourceId("id", "editProfileLayout")).setVisibility(visibility);
			view.findViewById(NorratiaUtils.getResourceId("id", "firstDivider")).setVisibility(visibility);
		}
    }
    
	@Override
    public final void onUsernameUpdate(String provider)
    {
		final int index = indexOfProvider(provider);
		if (index < 0) { return; }
		
		activity.runOnUiThread(new Runnable() {
			public final void run()
            {
				// The username is read from the provider when the runnable runs, not when the
				// callback arrives.
				usernameViews[index].setText(authProviders[index].getUsername());
            }
        });
    }

	private int indexOfProvider(String provider)
	{
		// Matches on getName(), returning the first slot found or -1 when there is none.
		for (int i = 0; i < 4; i++) {
			if (authProviders[i].getName().equals(provider)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Public and static, as the framework shows only such dialogs. A dialog the system recreates
	 * has lost its provider and screen, so it closes.
	 */
	@SuppressLint("ValidFragment")
	public static final class SignOutDialog extends DialogFragment
	{
		/**
		 * Both fields are null when the dialog was recreated through the empty constructor.
		 */
		private SocialService provider;
		private SettingsFragment owner;
		
		public SignOutDialog()
		{
		}
		
		SignOutDialog(SocialService aProvider, SettingsFragment aOwner)
		{
			provider = aProvider;
			owner = aOwner;
		}
		
		@Override
		public final void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// setShowsDialog(false) comes before dismiss so that no dialog is built from a null
			// provider.
			if (provider == null) {
				setShowsDialog(false);
				dismiss();
			}
		}
		
	    public final Dialog onCreateDialog(Bundle savedInstanceState)
	    {
			// The title resource key is built from the provider name, e.g. "Facebook" gives
			// "norratiaConfirmFacebookSignOut".
			String title = NorratiaUtils.getString("norratiaConfirm" + provider.getName() + "SignOut");
			String message = NorratiaUtils.getString("norratiaAreYouSure");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setPositiveButton(NorratiaUtils.getString("norratiaSignOut"), new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which)
				{
					// The progress is shown on the settings view's parent. onAuthChange hides it
					// when the logout reports a disconnect.
					ViewGroup contentView = (ViewGroup)owner.view.getParent();
					TabBuilder.showProgress(contentView);
					provider.logout();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			
			builder.setTitle(title).setMessage(message);
	        
	        return builder.create();
	    }
	}
}
