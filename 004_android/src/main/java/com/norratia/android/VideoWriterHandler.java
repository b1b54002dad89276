package com.norratia.android;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Handler on the MuxerThread that runs the format, drain, stop and finish requests of a VideoWriter.
final class VideoWriterHandler extends Handler {

    private VideoWriter writer;

    VideoWriterHandler(Looper looper, VideoWriter writer) {
        super(looper);
        this.writer = writer;
    }

    // Called on muxer thread
    @Override
    public final void handleMessage(Message inputMessage) {
        // The codes match the MuxerThread senders: 1 sendFormats, 2 requestDrain, 3
        // sendStopCodecs, 4 sendFinish.
        switch (inputMessage.what) {
            case 1: // formats changed
                // Index 0 holds the video format and index 1 the audio format, which is null for
                // video-only.
                MediaFormat[] mediaFormats = (MediaFormat[]) inputMessage.obj;
                writer.onFormatsChanged(mediaFormats[0], mediaFormats[1]);
                break;
            case 2: // drain encoders
                writer.drainEncoders();
                break;
            case 3: // stop codecs
                writer.stopCodecs();
                break;
            case 4: // finish video
                writer.finishVideo();
                break;
        }
    }
}
