/*
 * Shows the edit-profile screen with one row for changing the email and one for changing the
 * password. Each row opens a ChangeCredentialsFragment in the current tab and passes a credType
 * argument that names the credential to change.
 */
package com.norratia.android;

import android.support.v4.app.Fragment;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import app.util.NorratiaUtils;

public final class EditProfileFragment extends Fragment
{

    NorratiaActivity activity;
    private View rootView;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Any host other than NorratiaActivity fails here with a ClassCastException. Both click
        // handlers need this reference for the tab fragment manager.
        this.activity = (NorratiaActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_edit_profile"), container, false);
        rootView = rootView;

        LinearLayout emailLayout = (LinearLayout) rootView.findViewById(NorratiaUtils.getResourceId("id", "changeEmailLayout"));
        emailLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final Fragment newFragment = new ChangeCredentialsFragment();
                    Bundle args = new Bundle();
                    // The enum value goes into the arguments as a Serializable under the key
                    // credType. The password row below differs only in passing PASSWORD.
                    args.putSerializable("credType", ChangeCredentialsFragment.CredType.EMAIL);
                    newFragment.setArguments(args);
                    // Pushes the new screen onto the current tab, so going back returns here.
                    activity.getTabFragmentManager().addToCurrentTab(newFragment);
                }
            });

        LinearLayout passwordLayout = (LinearLayout) rootView.findViewById(NorratiaUtils.getResourceId("id", "changePasswordLayout"));
        passwordLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final Fragment newFragment = new ChangeCredentialsFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("credType", ChangeCredentialsFragment.CredType.PASSWORD);
                    newFragment.setArguments(args);
                    activity.getTabFragmentManager().addToCurrentTab(newFragment);
                }
            });

        return rootView;
    }
}
