/*
 * Builds one tab's view: a full-size empty frame that receives the tab's first fragment. The
 * "type" argument picks a watch or profile fragment and a fixed frame id, then the activity's tab
 * fragment manager adds that fragment into the frame under the tab's index. Missing arguments or
 * an unknown type return the frame empty.
 */
package com.norratia.android;

import android.support.v4.app.Fragment;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

@SuppressLint({ "ValidFragment" })
public final class TabFragmentHost
  extends Fragment
{
  public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    FrameLayout localFrameLayout = new FrameLayout(getActivity());
    localFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    Bundle localBundle = getArguments();
    int i;
    try
    {
      // A missing "type" key yields -1, which falls to the default branch.
      i = localBundle.getInt("type", -1);
    }
    catch (NullPointerException localNullPointerException)
    {
      // Thrown when the fragment was created without an arguments bundle
      Norratia.Logger.error("No arguments given to ReplaceableFragment!");
      localNullPointerException.printStackTrace();
      return localFrameLayout;
    }
    Fragment localFragment;
    int j;
    switch (i)
    {
    case 0: 
      localFragment = new WatchFragment();
      j = ((NorratiaActivity)getActivity()).indexOfTabType(TabItem.TabType.WATCH);
      localFrameLayout.setId(129467712);
      break;
    case 1: 
      localFragment = new ProfileFragment();
      j = ((NorratiaActivity)getActivity()).indexOfTabType(TabItem.TabType.PROFILE);
      localFrameLayout.setId(104870518);
      break;
    default: 
      Norratia.Logger.error("Error: invalid initial fragment type.");
      return localFrameLayout;
    }
    ((NorratiaActivity)getActivity()).getTabFragmentManager().addFragment(localFrameLayout.getId(), localFragment, j);
    return localFrameLayout;
  }
}
