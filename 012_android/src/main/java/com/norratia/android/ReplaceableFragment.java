/*
 * Builds a full-screen FrameLayout and, depending on the integer "type" argument, asks the
 * activity's tab fragment manager to place a WatchFragment (0) or a ProfileFragment (1) into it.
 * Along with the fragment it passes the index of the matching tab. An argument that is missing or
 * unknown leaves the frame empty.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import android.support.v4.app.Fragment;

// Container frame that hosts the initial fragment of the watch or profile tab
@SuppressLint("ValidFragment")
public final class ReplaceableFragment extends Fragment
{
	@Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
	{
		FrameLayout r = new FrameLayout(getActivity());
		r.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		Bundle args = getArguments();
		int type;
		try {
			// When no arguments were set, getArguments() returns null and the NullPointerException
			// is caught below. A missing "type" key gives -1, which reaches the default case.
			type = args.getInt("type", -1);
		}
		catch (NullPointerException e) {
			Norratia.Logger.error("No arguments given to ReplaceableFragment!");
			e.printStackTrace();
			return r;
		}
		
		TabContent nextFragment;
		int replaceIndex;
		switch (type) {
		case 0:
			nextFragment = new WatchFragment();
			replaceIndex = ((NorratiaActivity)getActivity()).indexOfTabType(TabItem.TabType.WATCH);
			// The frame needs an id before addFragment, which is handed r.getId() as the container
			// to fill.
			r.setId(129467712);
			break;
		case 1:
			nextFragment = new ProfileFragment();
			replaceIndex = ((NorratiaActivity)getActivity()).indexOfTabType(TabItem.TabType.PROFILE);
			r.setId(104870518);
			break;
		default:
			Norratia.Logger.error("Error: invalid initial fragment type.");
			return r;
		}
		
		((NorratiaActivity)getActivity()).getTabFragmentManager().addFragment(
				r.getId(), nextFragment, replaceIndex);
		
		return r;
	}
}
