/*
 * Tab click handler. When ShareFragment.isTargetAvailable accepts the tab's index and a share
 * target exists there, it starts that target's login, or shows a no-internet dialog if the network
 * is down.
 */
package com.norratia.android;

import android.view.View;
import app.util.NorratiaUtils;

final class TabClickListener implements View.OnClickListener
{
	private int tabIndex;
	private ShareFragment shareFragment;

	TabClickListener(ShareFragment fragment, int index)
	{
		this.shareFragment = fragment;
		this.tabIndex = index;
	}

	@Override
	public final void onClick(View buttonView)
	{
		boolean wasSelected = ShareFragment.isTargetAvailable(this.shareFragment, this.tabIndex);

		// A null slot in shareTargets skips both the network check and the login.
		if (wasSelected && this.shareFragment.shareTargets[this.tabIndex] != null)
		{
			if (!NorratiaUtils.isNetworkAvailable())
			{
				new NoInternetDialog().show(this.shareFragment.getHostActivity().getFragmentManager(), null);
				ShareFragment.isTargetAvailable(this.shareFragment, this.tabIndex);
				return;
			}

			this.shareFragment.shareTargets[this.tabIndex].login(this.shareFragment.getHostActivity());
		}
	}
}
