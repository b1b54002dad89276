package sdk.shared.base.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the SDK's support dialogs: a subclass builds its dialog in createDialog.
 */
public abstract class BaseDialog extends DialogFragment
{
  public abstract Dialog createDialog();

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // The saved state is not passed on, so createDialog must build a complete dialog every time
    // the fragment asks, including after recreation.
    return createDialog();
  }

  /**
   * The activity this dialog is attached to, or null when it is not attached.
   */
  public FragmentActivity getHostActivity()
  {
    return getActivity();
  }
}
