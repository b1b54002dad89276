/*
 * Runs recording-thread actions on the given looper by message code: codes 1 to 6 start, pause,
 * resume, stop, show the view or show the editor, and code 7 quits the looper.
 */
package com.norratia.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class LooperHandler extends Handler {

  private RecordingThread target;
  private Looper looper;

  LooperHandler(Looper looper, RecordingThread target) {
    super(looper);
    this.looper = looper;
    this.target = target;
  }

  @Override
  public final void handleMessage(Message msg) {
    switch (msg.what) {
      case 1:
        target.startRecording();
        break;
      case 2:
        target.pauseRecording();
        break;
      case 3:
        target.resumeRecording();
        break;
      case 4:
        target.stopRecording(true);
        break;
      case 5:
        target.showView();
        break;
      case 6:
        target.showEditor();
        break;
      case 7:
        // After quit, the looper processes no further messages. Codes outside 1 to 7 are ignored.
        looper.quit();
        break;
      default:
    }
  }
}
