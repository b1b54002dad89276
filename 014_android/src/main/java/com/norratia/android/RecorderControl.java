package com.norratia.android;

/**
 * The recorder commands that RecorderMessageHandler runs on its looper's thread.
 */
interface RecorderControl {
    void startRecording();

    void stopRecording();

    void pauseRecording();

    /**
     * RecorderMessageHandler always passes true.
     */
    void resumeRecording(boolean resume);

    void update();

    void release();
}
