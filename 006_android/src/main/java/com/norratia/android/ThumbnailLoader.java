package com.norratia.android;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import app.util.NorratiaUtils;

/**
 * Runs on a background thread. It decodes the video's thumbnail file and hands the bitmap to the
 * UI thread.
 */
final class ThumbnailLoader implements Runnable
{
    private Video video;    
    final ShareFragment fragment;

    ThumbnailLoader(ShareFragment fragment, Video video)
    {
        this.fragment = fragment;
        this.video = video;
    }

    @Override
    public final void run()
    {
        Bitmap bm = BitmapFactory.decodeFile(video.getThumbnailPath());
        final Activity hostActivity = fragment.getActivity();
        if (hostActivity == null) {
            return;
        }
        // A null decode means there is no usable file. The dialog is shown and the hosting
        // activity is closed.
        if (bm == null) {
            String message = fragment.activity.getString(NorratiaUtils.getResourceId("string",
                    "norratiaNoCompleteVideoAvailable"));
            DialogFragment dialog = new ErrorDialogFragment(message);
            dialog.show(fragment.activity.getFragmentManager(), message);
            hostActivity.finish();
            return;
        }
        hostActivity.runOnUiThread(new ThumbnailSetter(this, bm));
    }
}
