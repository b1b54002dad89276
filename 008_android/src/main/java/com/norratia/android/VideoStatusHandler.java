/*
 * Delivers video status messages on the given looper's thread, turning message codes 1 to 5 into
 * the matching VideoStatusListener callback with message.obj cast to Video.
 */
package com.norratia.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class VideoStatusHandler extends Handler{
    private VideoStatusListener listener;

    VideoStatusHandler(Looper looper, VideoStatusListener videoListener){
        super(looper);
        listener = videoListener;
    }

    @Override
    public final void handleMessage(Message message){
        switch(message.what){
            case 1:
                listener.localVideoReady((Video) message.obj);
                break;
            case 2:
                listener.localVideoFailed((Video) message.obj);
                break;
            case 3:
                listener.videoIdReady((Video) message.obj);
                break;
            case 4:
                listener.uploaded((Video) message.obj);
                break;
            case 5:
                listener.uploadfailed((Video) message.obj);
                break;
            // Any other code is dropped; for codes 1 to 5, obj must be a Video or null, or the
            // cast throws.
            default:
                break;
        }
    }
}
