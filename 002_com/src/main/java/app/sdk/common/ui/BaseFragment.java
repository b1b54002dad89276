package app.sdk.common.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the SDK screens. Gives the hosting activity, starts activities for the share targets and
 * hands their results back to the screen as a share result.
 */
public class BaseFragment extends Fragment {

	/**
	 * The activity this fragment is attached to, or null when it is not attached.
	 */
	public FragmentActivity getHostActivity() {
		return getActivity();
	}

	public void launch(Intent intent) {
		// Throws when the fragment is not attached, since starting an activity needs a host.
		startActivity(intent);
	}

	/**
	 * The request code comes back through onShareResult once the started activity finishes.
	 */
	public void launchForResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request code is forwarded; resultCode and data are dropped, so a cancelled
		// activity also reaches onShareResult.
		onShareResult(requestCode);
	}

	/**
	 * Called with the request code of an activity started by launchForResult. Screens that share
	 * override it; the base ignores it.
	 */
	public void onShareResult(int requestCode) {
	}
}
