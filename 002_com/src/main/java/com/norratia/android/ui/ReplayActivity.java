package com.norratia.android.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norratia.android.ui.fragments.ReplayFragment;

/**
 * Plays the local clip: hosts a ReplayFragment in a code-built layout and passes it the intent
 * extras ("serialized") as its arguments.
 */
public class ReplayActivity extends FragmentActivity {
	/**
	 * Set only in onBackPressed and never cleared for the life of this activity.
	 */
	private boolean backPressed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// A fixed id, so the fragment transaction below can use the layout as its container.
		layout.setId(1234321);
		setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// After a restore the fragment manager brings the fragment back itself.
		if (savedInstanceState != null) {
			return;
		}

		ReplayFragment fragment = new ReplayFragment();
		// getExtras gives null for an intent without extras, and the fragment then has no
		// arguments.
		fragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction().add(layout.getId(), fragment).commit();
	}

	/**
	 * Tells the fragment whether the activity is closing because back was pressed.
	 */
	public boolean getBackPressed() {
		return backPressed;
	}

	@Override
	public void onBackPressed() {
		// Set after super. The fragment's pause and destroy callbacks run after this method
		// returns, so they already see true.
		super.onBackPressed();
		backPressed = true;
	}
}
