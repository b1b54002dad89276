/*
 * Runs codec work on the looper it was built with, choosing the action by message code: 1 drains
 * the video codec, 2 stops and releases the codecs, 3 finishes the recording and 4 quits the
 * looper. CodecMuxerThread posts these codes, so they are handled one at a time in posting order.
 */
package com.norratia.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class CodecMessageHandler extends Handler {

    private Looper looper;
    private Muxer muxer;

    CodecMessageHandler(Looper loop, Muxer xer) {
        super(loop);
        looper = loop;
        muxer = xer;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case 1: // queue frame
            muxer.drainVideoCodec();
            break;

        case 2: // stop codecs
            // Each codec is stopped and released while holding its own lock, so other code that
            // synchronizes on the same object can't use it mid-release. A failure is only printed,
            // and the audio codec is still handled; the audio codec may be absent.
            synchronized (muxer.videoCodec) {
                try {
                    Norratia.Logger.verbose("Stopping video codec...");
                    muxer.videoCodec.stop();
                    muxer.videoCodec.release();
                    Norratia.Logger.verbose("Video codec stopped.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (muxer.audioCodec != null) {
                synchronized (muxer.audioCodec) {
                    try {
                        Norratia.Logger.verbose("Stopping audio codec...");
                        muxer.audioCodec.stop();
                        muxer.audioCodec.release();
                        Norratia.Logger.verbose("Audio codec stopped.");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;

        case 3: // drain encoder
            muxer.finishRecording();
            break;

        case 4: // quit thread
            // After quit the looper drops any messages still queued, so nothing posted after code
            // 4 is handled.
            looper.quit();
            break;
        }
    }
}
