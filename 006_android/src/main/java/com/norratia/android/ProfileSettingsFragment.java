/*
 * Shows a settings screen with one row for each of four account platforms (icon, localized name,
 * username and a sign-in/sign-out button), plus entries that open the edit-profile, terms and
 * privacy pages. onCreateView registers with the auth center, builds the platforms, binds each
 * row's views by index and calls updateViews, which reports each platform's login state to the
 * auth center. Row username text and button state are set only in the listener callbacks
 * onAuthChange and onUsernameUpdate, which post their view changes to the UI thread. A single
 * index ties each platform to its row, and the listener is removed again in onDestroyView.
 */
package com.norratia.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import support.library.app.fragment.BaseFragment;
import com.norratia.android.socialplatform.FacebookPlatform;
import com.norratia.android.socialplatform.NorratiaPlatform;
import com.norratia.android.socialplatform.SocialPlatform;
import com.norratia.android.socialplatform.TwitterPlatform;
import com.norratia.android.socialplatform.YouTubePlatform;

public class ProfileSettingsFragment extends BaseFragment implements AuthListener {
  /**
   * Index is the shared key into the four view arrays: 0 Norratia, 1 Facebook, 2 Twitter, 3
   * YouTube, matching the layout ids suffixed _0 to _3.
   */
  SocialPlatform platforms[] = new SocialPlatform[4];
  private ImageView[] icons = new ImageView[4];
  private TextView[] networkNameViews = new TextView[4];
  TextView[] usernameViews = new TextView[4];
  TextView[] signOutButtons = new TextView[4];

  NorratiaActivity activity;
  private View rootView;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host must be a NorratiaActivity, otherwise this cast throws ClassCastException.
    this.activity = (NorratiaActivity) activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Paired with removeListener in onDestroyView, so callbacks are taken only while this
    // fragment's view exists.
    Norratia.getAuthCenter().addListener(this);
    rootView = inflater.inflate(Norratia.getResourceIdByName("layout", "z_norratia_fragment_profile_settings"), container, false);

    // Platform objects are rebuilt every time the view is recreated, and their order must match
    // the layout's row numbering.
    platforms[0] = new NorratiaPlatform(activity);
    platforms[1] = new FacebookPlatform();
    platforms[2] = new TwitterPlatform();
    platforms[3] = new YouTubePlatform();

    // Row views are numbered by platform index in the layout
    for (int i = 0; i < 4; i++) {
      icons[i] = (ImageView) rootView.findViewById(Norratia.getResourceIdByName("id", "icon_" + i));
      networkNameViews[i] = (TextView) rootView.findViewById(Norratia.getResourceIdByName("id", "networkName_" + i));
      usernameViews[i] = (TextView) rootView.findViewById(Norratia.getResourceIdByName("id", "username_" + i));
      signOutButtons[i] = (TextView) rootView.findViewById(Norratia.getResourceIdByName("id", "signOut_" + i));
    }

    // Must come after the platforms and row views are filled in, because updateViews dereferences
    // both arrays.
    updateViews();

    View editProfileView = rootView;
    ((LinearLayout) editProfileView.findViewById(Norratia.getResourceIdByName("id", "editProfileLayout"))).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          EditProfileFragment fragment = new EditProfileFragment();
          activity.getTabFragmentManager().addToStack(fragment);
      }
    });

    View tosView = rootView;
    ((LinearLayout) tosView.findViewById(Norratia.getResourceIdByName("id", "termsOfServiceLayout"))).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Without a connection a dialog is shown instead, and nothing is pushed onto the tab
        // stack.
        if (!Connectivity.isConnected(activity)) {
          new NoInternetDialogFragment().show(activity.getFragmentManager(), null);
        }
        else {
          WebFragment fragment = new WebFragment();
          Bundle args = new Bundle();
          args.putString("url", "https://www.videoshare.example/tos/");
          fragment.setArguments(args);
          activity.getTabFragmentManager().addToStack(fragment);
        }
      }
    });

    View ppView = rootView;
    ((LinearLayout) ppView.findViewById(Norratia.getResourceIdByName("id", "privacyPolicyLayout"))).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!Connectivity.isConnected(activity)) {
          new NoInternetDialogFragment().show(activity.getFragmentManager(), null);
        }
        else {
          WebFragment fragment = new WebFragment();
          Bundle args = new Bundle();
          args.putString("url", "https://www.videoshare.example/privacy/");
          fragment.setArguments(args);
          activity.getTabFragmentManager().addToStack(fragment);
        }
      }
    });

    return rootView;
  }


  @Override
  public void onDestroyView() {
    super.onDestroyView();
    Norratia.getAuthCenter().removeListener(this);
  }

  /**
   * Public entry point for redrawing the rows, for example after a login finishes elsewhere.
   */
  public void reload() {
    updateViews();
  }

  /**
   * Icons and names are set directly, but login state goes through the auth center: authChange is
   * sent for every platform, and usernameUpdated only for the ones that are logged in.
   */
  private void updateViews() {
    for (int i = 0; i < 4; i++) {
      icons[i].setImageResource(platforms[i].iconResourceId());
    }

    for (int i = 0; i < 4; i++) {
      networkNameViews[i].setText(platforms[i].i18nNetworkName());
    }

    for (int i = 0; i < 4; i++) {
      boolean loggedIn = platforms[i].loggedIn();
      Norratia.getAuthCenter().authChange(platforms[i].networkName(), loggedIn);

      if (loggedIn) {
        Norratia.getAuthCenter().usernameUpdated(platforms[i].networkName());
      }
    }
  }

  @Override
  public void onAuthChange(String networkName, final boolean loggedIn) {

    // Network names that no platform reports are ignored.
    final int index = indexOfNetwork(networkName);
    if (index < 0) return;

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Logged out: shows the no-account text and an active-coloured "sign in" button that
        // starts that platform's login after a connectivity check.
        if (!loggedIn) {
          usernameViews[index].setText(Norratia.getString("norratiaNoAccountLinked"));
          signOutButtons[index].setBackgroundColor(Norratia.getColor2("norratiaButtonActive"));
          signOutButtons[index].setText(Norratia.getString("norratiaSignIn"));
          signOutButtons[index].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (!Connectivity.isConnected(activity)) {
                new NoInternetDialogFragment().show(activity.getFragmentManager(), null);
              } else {
                SocialPlatform platform = platforms[index];
                platform.login(activity);
              }
            }
          });
        } else {
          // Logged in: the username text is left alone here because onUsernameUpdate fills it.
          // Sign-out opens a confirmation dialog without any connectivity check.
          signOutButtons[index].setBackgroundColor(Norratia.getColor2("norratiaButtonInactive"));
          signOutButtons[index].setText(Norratia.getString("norratiaSignOut"));
          signOutButtons[index].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              SocialPlatform platform = platforms[index];
              SignOutDialog dialog = new SignOutDialog(platform);
              dialog.show(activity.getFragmentManager(), null);
            }
          });
        }
      }
    });

    // The edit-profile entry and its divider exist only for the Norratia account, so they follow
    // its login state.
    if ("Norratia".equals(networkName)) {
      // For example, loggedIn false gives GONE, so the entry and its divider take no space at all.
      int visibility = loggedIn ? View.VISIBLE : View.GONE;
      rootView.findViewById(Norratia.getResourceIdByName("id", "editProfileLayout")).setVisibility(visibility);
      rootView.findViewById(Norratia.getResourceIdByName("id", "firstDivider")).setVisibility(visibility);
    }
  }

  @Override
  public void onUsernameUpdate(String networkName) {
    final int index = indexOfNetwork(networkName);
    if (index < 0) return;

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Shows the username the platform has stored rather than any value passed in with the
        // callback.
        usernameViews[index].setText(platforms[index].getStoredUsername());
      }
    });
  }

  /**
   * Linear search on each platform's networkName; a name with no match, including null, returns
   * -1.
   */
  private int indexOfNetwork(String networkName) {
    for (int i = 0; i < 4; i++) {
      if (platforms[i].networkName().equals(networkName)) return i;
    }
    return -1;
  }
}
