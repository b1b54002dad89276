/*
 * Builds an empty full-size FrameLayout as a tab container and asks the activity's tab fragment
 * manager to place the tab's first fragment in it. The "type" argument (WATCH_VIEW or
 * PROFILE_VIEW) chooses that fragment and the tab. If there are no arguments or the type is
 * unknown, the empty container is returned.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import support.library.app.fragment.BaseFragment;

@SuppressLint("ValidFragment")
public class ReplaceableFragment extends BaseFragment {
  public static final int WATCH_VIEW = 0;
  public static final int PROFILE_VIEW = 1;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    FrameLayout frameLayout = new FrameLayout(getActivity());

    FrameLayout.LayoutParams matchParentParams = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    frameLayout.setLayoutParams(matchParentParams);

    Bundle args = getArguments();
    int initialFragmentIndex;
    try {
      // A null Bundle throws here and is caught below. A missing key yields -1, which falls to the
      // default branch.
      initialFragmentIndex = args.getInt("type", -1);
    } catch (NullPointerException e) {
      Norratia.Log.e("No arguments given to ReplaceableFragment!");
      e.printStackTrace();
      return frameLayout;
    }

    WebFragment fragment;
    int tabIndex;

    // Each tab container gets its own fixed view id
    switch (initialFragmentIndex) {
      case WATCH_VIEW:
        fragment = new WatchFragment();
        tabIndex = NorratiaActivity.tabIndexByLabel.get(NorratiaActivity.watchLabel);
        frameLayout.setId(129467712);
        break;
      case PROFILE_VIEW:
        fragment = new ProfileFragment();
        tabIndex = NorratiaActivity.tabIndexByLabel.get(NorratiaActivity.profileLabel);
        frameLayout.setId(104870518);
        break;
      default:
        Norratia.Log.e("Error: invalid initial fragment type.");
        return frameLayout;
    }

    NorratiaActivity norratiaActivity = (NorratiaActivity) getActivity();
    // The container id has to be set before this call, because the manager is given
    // frameLayout.getId() as the place to put the fragment.
    norratiaActivity.getTabFragmentManager().addInitialFragmentToStack(frameLayout.getId(), fragment, tabIndex);

    return frameLayout;
  }
}
