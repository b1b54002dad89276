/*
 * Hosts a LoginFragment in a full-screen vertical layout and passes it the launching intent's
 * extras as arguments.
 */
package com.norratia.android;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norratia.android.ui.fragments.LoginFragment;

public class WebActivity extends android.support.v4.app.FragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setId(12321); // Non-zero
		this.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// After recreation the fragment manager restores the earlier fragment, so adding another
		// here would stack a duplicate.
		if (savedInstanceState != null) {
			return;
		}

		LoginFragment webfrag = new LoginFragment();
		webfrag.setArguments(this.getIntent().getExtras());

		getSupportFragmentManager().beginTransaction().add(layout.getId(), webfrag).commit();
	}

}
