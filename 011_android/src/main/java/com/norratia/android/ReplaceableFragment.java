/*
 * Builds a full-size FrameLayout as a tab's root container and, from the "type" argument, adds
 * that tab's first fragment into it through the activity's tab fragment manager. A missing bundle,
 * an unknown type or a missing tab is logged, and the empty layout is returned.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import sdk.ui.core.fragment.BaseFragment;

// A placeholder container into which the initial fragment of a tab is added.
@SuppressLint("ValidFragment")
public final class ReplaceableFragment extends BaseFragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        layout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        
        Bundle arguments = getArguments();
        
        int initialFragmentType = -1;
        // With no arguments bundle this call throws NullPointerException, which is caught so the
        // empty layout is still returned.
        try {
            initialFragmentType = arguments.getInt("type", -1);
        } catch (NullPointerException e) {
            Norratia.NorratiaLog.error("No arguments given to ReplaceableFragment!");
            e.printStackTrace();
            return layout;
        }
        
        WebFragment fragment = null;
        int index;
        
        // Type 0 gives WatchFragment in the WATCH tab, and type 1 gives FeedFragment in the
        // PROFILE tab. Each sets a fixed id on the layout because the fragment is added by
        // container id.
        switch (initialFragmentType) {
        case 0:
            fragment = new WatchFragment();
            index = ((NorratiaActivity)getActivity()).indexOfTabType(TabType.WATCH);
            layout.setId(129467712);
            break;
        case 1:
            fragment = new FeedFragment();
            index = ((NorratiaActivity)getActivity()).indexOfTabType(TabType.PROFILE);
            layout.setId(104870518);
            break;
        default:
            Norratia.NorratiaLog.error("Error: invalid initial fragment type.");
            return layout;
        }
        
        // A negative index means the activity has no tab of that type, so nothing is added.
        if (index < 0) {
            Norratia.NorratiaLog.warn("Invalid tab index: " + index);
            return layout;
        }
        
        // Add the tab's initial fragment.
        ((NorratiaActivity)getActivity()).getTabFragmentManager().add(layout.getId(), fragment, index);
        return layout;
    }
}
