/*
 * Builds a full-size FrameLayout and fills it with a tab's root fragment chosen by the integer
 * "type" read from g(): 0 gives a WatchFragment for the WATCH tab, and 1 gives a ProfileFragment
 * for the PROFILE tab. The container gets a fixed id for its type and is passed by that id, with
 * the tab's index, to the activity's tab fragment manager as a root. If g() returns null, getInt
 * throws and the empty container is returned, as it is for any other type.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

@SuppressLint("ValidFragment")
public final class ReplaceableFragment
  extends a.a.a.a.e
{
  @Override
  public final View a(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    FrameLayout localFrameLayout = new FrameLayout(h());
    localFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
    Bundle localBundle = g();
    int type;
    try
    {
      type = localBundle.getInt("type", -1);
    }
    catch (NullPointerException localNullPointerException)
    {
      Norratia.logger.error("No arguments given to ReplaceableFragment!");
      localNullPointerException.printStackTrace();
      return localFrameLayout;
    }
    BaseTabFragment localFragment;
    int tabIndex;
    switch (type)
    {
    case 0:
      localFragment = new WatchFragment();
      tabIndex = ((NorratiaActivity)h()).indexOfTabType(TabItem.TabType.WATCH);
      localFrameLayout.setId(129467712);
      break;
    case 1:
      localFragment = new ProfileFragment();
      tabIndex = ((NorratiaActivity)h()).indexOfTabType(TabItem.TabType.PROFILE);
      localFrameLayout.setId(104870518);
      break;
    default:
      Norratia.logger.error("Error: invalid initial fragment type.");
      return localFrameLayout;
    }
    ((NorratiaActivity)h()).getTabFragmentManager().setRootFragment(localFrameLayout.getId(), localFragment, tabIndex);
    return localFrameLayout;
  }
}
