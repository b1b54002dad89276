package com.norratia.android.ui.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norratia.android.Norratia;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.adapters.TouchHighlightListener;
import com.norratia.android.ui.tasks.CredentialsUpdateTask;

import sdk.common.core.fragment.BaseFragment;

/**
 * Menu screen that opens the email-change or password-change screen in the current tab.
 */
public final class EditProfileFragment extends BaseFragment
{
    /* The root view of the fragment. */
    private View rootView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(Norratia.getResourceIdByName("layout", "z_norratia_fragment_edit_profile"), container, false);
        
        /* Input email layout. */
        LinearLayout email = (LinearLayout) rootView.findViewById(Norratia.getResourceIdByName("id", "changeEmailLayout"));
        email.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                // Each row pushes the same fragment type, differing only in the credential type it
                // edits.
                ChangeCredentialsFragment frag = new ChangeCredentialsFragment(CredentialsUpdateTask.CredentialType.EMAIL);
                ((NorratiaActivity) getActivity()).getTabFragmentManager$598d6acd().pushFragment(frag);
            }
        });
        // The touch listener gives visual feedback when the row is pressed.
        email.setOnTouchListener(new TouchHighlightListener());

        /* Input password layout. */
        LinearLayout password = (LinearLayout) rootView.findViewById(Norratia.getResourceIdByName("id", "changePasswordLayout"));
        password.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                ChangeCredentialsFragment frag = new ChangeCredentialsFragment(CredentialsUpdateTask.CredentialType.PASSWORD);
                ((NorratiaActivity) getActivity()).getTabFragmentManager$598d6acd().pushFragment(frag);
            }
        });
        password.setOnTouchListener(new TouchHighlightListener());

        return rootView;
    }
}
