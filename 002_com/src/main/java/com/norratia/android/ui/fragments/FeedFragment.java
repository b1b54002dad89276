package com.norratia.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norratia.android.Norratia;
import com.norratia.android.TabItem;
import com.norratia.android.ui.NorratiaActivity;

/**
 * Root container of the watch and profile tabs. Its frame gets the fixed id the tab manager
 * expects, and the tab's first screen is pushed into it.
 */
public class FeedFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(getActivity());
		frame.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		Bundle args = getArguments();
		// "type" 0 hosts the watch tab and 1 the profile tab; anything else gives an empty frame.
		int type = args != null ? args.getInt("type", -1) : -1;

		// The cast expects this fragment to be hosted by a NorratiaActivity.
		NorratiaActivity activity = (NorratiaActivity) getActivity();
		Fragment firstFragment;
		int tabIndex;
		switch (type) {
		case 0:
			// The two tabs need different ids so each pushes into its own frame.
			frame.setId(129467712);
			firstFragment = new FeedFragment2();
			// The index is looked up instead of fixed, since the activity decides the tab order.
			tabIndex = activity.indexOfTabType(TabItem.TabType.WATCH);
			break;
		case 1:
			frame.setId(104870518);
			firstFragment = new ProfileFragment();
			tabIndex = activity.indexOfTabType(TabItem.TabType.PROFILE);
			break;
		default:
			Norratia.Logger.error("FeedFragment", "Invalid tab root type: " + type);
			// This frame has no id and nothing is pushed into it.
			return frame;
		}

		activity.getTabFragmentManager().pushToTab(frame.getId(), firstFragment, tabIndex);
		return frame;
	}
}
