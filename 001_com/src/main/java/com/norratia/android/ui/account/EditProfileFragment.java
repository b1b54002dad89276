/*
 * Shows the account settings menu with two tappable rows, one for changing the email and one for
 * changing the password. Each row pushes a ChangeCredentialsFragment configured with the matching
 * credential type onto the current tab, and each gets a touch listener that highlights it while it
 * is pressed.
 */
package com.norratia.android.ui.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norratia.android.Norratia;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.components.TouchHighlightListener;
import com.norratia.android.ui.tasks.CredentialsUpdateTask;

import app.sdk.common.ui.BaseFragment;
import app.util.NorratiaUtils;

public final class EditProfileFragment extends BaseFragment
{
    /* The root view of the fragment. */
    private View rootView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_edit_profile"), container, false);
        
        /* Input email layout. */
        LinearLayout email = (LinearLayout) rootView.findViewById(NorratiaUtils.getResourceId("id", "changeEmailLayout"));
        email.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                // The credential type passed here decides which credential the pushed screen
                // edits; the password row below passes PASSWORD instead.
                ChangeCredentialsFragment frag = new ChangeCredentialsFragment(CredentialsUpdateTask.CredentialType.EMAIL);
                ((NorratiaActivity) getActivity()).getTabFragmentManager().pushToCurrentTab(frag);
            }
        });
        // A TouchHighlightListener gives visual feedback on touch; the click listener still
        // handles navigation.
        email.setOnTouchListener(new TouchHighlightListener());

        /* Input password layout. */
        LinearLayout password = (LinearLayout) rootView.findViewById(NorratiaUtils.getResourceId("id", "changePasswordLayout"));
        password.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                ChangeCredentialsFragment frag = new ChangeCredentialsFragment(CredentialsUpdateTask.CredentialType.PASSWORD);
                ((NorratiaActivity) getActivity()).getTabFragmentManager().pushToCurrentTab(frag);
            }
        });
        password.setOnTouchListener(new TouchHighlightListener());

        return rootView;
    }
}
