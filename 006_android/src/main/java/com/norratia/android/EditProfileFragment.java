/*
 * Shows the edit-profile screen, where two rows each push a new ChangeCredsFragment onto the host
 * activity's tab stack, with the "credType" argument set to EMAIL or PASSWORD.
 */
package com.norratia.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class EditProfileFragment extends a.a.a.a.e {

  private View view;

  NorratiaActivity norratiaActivity;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The cast throws if the host is not a NorratiaActivity, and the click handlers below use this
    // reference, so they rely on onAttach having run.
    norratiaActivity = (NorratiaActivity) activity;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    // Layout and view ids are looked up by name at runtime; if the layout lacks one of the ids,
    // findViewById returns null and setting its listener throws.
    view =
        inflater.inflate(
            Norratia.getResourceIdByName("layout", "z_norratia_fragment_edit_profile"),
            container,
            false);

    LinearLayout changeEmailLayout = (LinearLayout) view.findViewById(Norratia.getResourceIdByName("id", "changeEmailLayout"));
    changeEmailLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each tap builds a fresh fragment, so repeated taps stack several copies.
        a.a.a.a.e f = new ChangeCredsFragment();
        Bundle data = new Bundle();
        data.putSerializable("credType", ChangeCredsFragment.CredType.EMAIL);
        f.setArguments(data);
        norratiaActivity.getTabFragmentManager().addToStack(f);
      }
    });

    LinearLayout changePasswordLayout = (LinearLayout) view.findViewById(Norratia.getResourceIdByName("id", "changePasswordLayout"));
    changePasswordLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        a.a.a.a.e f = new ChangeCredsFragment();
        Bundle data = new Bundle();
        data.putSerializable("credType", ChangeCredsFragment.CredType.PASSWORD);
        f.setArguments(data);
        norratiaActivity.getTabFragmentManager().addToStack(f);
      }
    });

    return view;
  }
}
