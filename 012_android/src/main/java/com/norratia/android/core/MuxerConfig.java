package com.norratia.android.core;

import com.norratia.android.AudioSource;

/**
 * The encoder side of one recording: the recording it writes to, the game audio (when the clip
 * has an audio track) and the number of video frames encoded so far. The muxing recordings read
 * it to lay out their streams.
 */
final class MuxerConfig {
    /** The recording written with this configuration; set by the recording's constructor. */
    VideoRecording recording;
    /** The audio writer of the clip, or null when the clip has no audio track. */
    AudioWriter audioRecord;
    /** The game audio source, which gives the audio track's sample rate. */
    AudioSource audioFormat;
    /** The number of video frames encoded into the recording. */
    int frameCount;

    void setRecording(VideoRecording recording) {
        // Each new recording counts its frames from zero, so a reused config never carries the
        // last clip's count.
        this.recording = recording;
        this.frameCount = 0;
    }
}
