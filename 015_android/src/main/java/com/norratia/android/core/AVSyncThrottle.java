/*
 * Stores a video time and an audio time under the object's lock, and throttle() briefly sleeps the
 * calling thread when the video time leads the audio time.
 */
package com.norratia.android.core;

import com.norratia.android.Norratia;

final class AVSyncThrottle {

    private double videoTime;
    private double audioTime;

    final synchronized void setVideoTime(double audio_time_seconds) {
        videoTime = audio_time_seconds;
        return;
    }

    final synchronized void setAudioTime(double audio_time_seconds) {
        audioTime = audio_time_seconds;
        return;
    }

    final synchronized void throttle() {
        // Example: video 1.25 and audio 1.10 give a delta of 0.15, so the thread sleeps 1 ms. A
        // delta of 0.1 or less, including a negative one, never sleeps.
        double delta = videoTime - audioTime;
        try {
            if (delta > 0.2) {
                Thread.sleep(5l);
            } else if (delta > 0.1) {
                Thread.sleep(1l);
            }
        } catch (Exception e) {
            Norratia.Logger.info("Sleep interrupted.");
        }
    }
}
