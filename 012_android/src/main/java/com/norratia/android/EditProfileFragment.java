package com.norratia.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Account settings screen that opens ChangeCredentialsFragment to change either the email or the
 * password.
 */
public final class EditProfileFragment extends a.a.a.a.e
{

    NorratiaActivity activity;
    private View rootView;

    @Override
    public void a(Activity activity)
    {
        super.a(activity);
        this.activity = (NorratiaActivity) activity;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(Norratia.getResourceIdByName("layout", "z_norratia_fragment_edit_profile"), container, false);
        // Assigns the field to itself, which has no effect.
        rootView = rootView;

        LinearLayout emailLayout = (LinearLayout) rootView.findViewById(Norratia.getResourceIdByName("id", "changeEmailLayout"));
        emailLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final a.a.a.a.e newFragment = new ChangeCredentialsFragment();
                    Bundle args = new Bundle();
                    // The credType argument tells ChangeCredentialsFragment which credential to
                    // edit, and that fragment reads it under this key.
                    args.putSerializable("credType", ChangeCredentialsFragment.CredType.EMAIL);
                    newFragment.f(args);
                    activity.getTabFragmentManager().addFragment(newFragment);
                }
            });

        LinearLayout passwordLayout = (LinearLayout) rootView.findViewById(Norratia.getResourceIdByName("id", "changePasswordLayout"));
        passwordLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final a.a.a.a.e newFragment = new ChangeCredentialsFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("credType", ChangeCredentialsFragment.CredType.PASSWORD);
                    newFragment.f(args);
                    activity.getTabFragmentManager().addFragment(newFragment);
                }
            });

        return rootView;
    }
}
