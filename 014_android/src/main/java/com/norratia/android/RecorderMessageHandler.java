/*
 * Runs recorder commands on the given looper's thread by mapping message codes 1 to 6 onto start,
 * stop, pause, resume, update and release of a RecorderControl. Code 7 quits the looper.
 */
package com.norratia.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class RecorderMessageHandler extends Handler {
    private Looper looper;
    private RecorderControl target;

    RecorderMessageHandler(Looper looper, RecorderControl recorder) {
        super(looper);
        this.looper = looper;
        this.target = recorder;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                this.target.startRecording();
                break;
            case 2:
                this.target.stopRecording();
                break;
            case 3:
                this.target.pauseRecording();
                break;
            case 4:
                this.target.resumeRecording(true);
                break;
            case 5:
                this.target.update();
                break;
            case 6:
                this.target.release();
                break;
            // After quit the looper stops processing messages. Codes outside 1 to 7 are ignored.
            case 7:
                this.looper.quit();
        }
    }
}
