/*
 * A popup with two actions on one video: toggling it between public and private through a
 * FeedController, and deleting it through a VideoFetchTask after a second confirming tap. Delete
 * results come back to this popup and are forwarded to the caller's listener. Privacy results go
 * straight to the caller's listener. Touches are routed by hand so that a press outside the
 * content closes the popup.
 */
package com.norratia.android.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.Status;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.tasks.FeedController;
import com.norratia.android.ui.tasks.FeedController.Privacy;
import com.norratia.android.ui.tasks.VideoFetchTask;
import com.norratia.android.ui.tasks.VideoFetchTask.VideoFetchListener;

public final class VideoEditPopup extends PopupWindow implements VideoFetchListener {
  private VideoModel video;
  /**
   * Only the latest privacy request is held, so a quick second tap cancels the first before
   * sending the opposite request.
   */
  private FeedController privacyTask = null;
  /**
   * Local copy of the video's flag, which drives the button label and which privacy value the next
   * tap asks for.
   */
  private boolean isPrivate;

  /**
   * Set by the first delete tap; the next tap then actually starts the delete.
   */
  private boolean confirmingDelete = false;
  private VideoFetchListener deleteListener;
  private FeedController.FeedListener privacyListener;

  private Button privacyButton;
  private Button deleteButton;

  public VideoEditPopup(Context context, VideoModel video, FeedController.FeedListener publicPrivateListener,
      VideoFetchListener deleteListener) {
    super(context);

    this.video = video;
    this.privacyListener = publicPrivateListener;
    this.deleteListener = deleteListener;

    LayoutInflater layoutInflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    final View popupView = layoutInflater.inflate(Norratia.getResourceIdByName("layout", "z_norratia_popup_edit_video"), null,
        false);
    deleteButton = (Button) popupView.findViewById(Norratia.getResourceIdByName("id", "delete"));

    deleteButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // First tap turns the button into a red confirmation prompt; only the second tap starts
        // the task.
        if (confirmingDelete == true) {
          // Both buttons are disabled so that no further privacy or delete request starts while
          // the delete runs.
          privacyButton.setEnabled(false);
          deleteButton.setEnabled(false);
          new VideoFetchTask(VideoEditPopup.this, video).execute();
        } else {
          deleteButton.setText(Norratia.getString("norratiaReallyDelete"));
          deleteButton.setTextColor(Color.RED);
          confirmingDelete = true;
        }
      }

    });

    privacyButton = (Button) popupView.findViewById(Norratia.getResourceIdByName("id", "privatePublic"));
    isPrivate = video.user_private;
    privacyButton.setText(isPrivate ? Norratia.getString("norratiaMakePublic") : Norratia.getString("norratiaMakePrivate"));
    privacyButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (privacyTask != null) {
          privacyTask.cancel(true);
        }
        // Asks for the opposite of the current state: a private video is made PUBLIC and a public
        // one PRIVATE.
        privacyTask = new FeedController(privacyListener,
            isPrivate ? Privacy.PUBLIC : Privacy.PRIVATE,
            VideoEditPopup.this.video);
        privacyTask.execute();

        // The flag and label flip as soon as the request is sent, not when its result arrives.
        isPrivate = !isPrivate;
        privacyButton.setText(isPrivate?Norratia.getString("norratiaMakePublic"):Norratia.getString("norratiaMakePrivate"));
      }

    });

    setContentView(popupView);
    setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    // Focusable lets the popup receive touches and key events instead of passing them to the
    // window below.
    setFocusable(true);
    setTouchInterceptor(new View.OnTouchListener() {

      @SuppressLint("ClickableViewAccessibility")
      public boolean onTouch(View v, MotionEvent event) {
        Rect viewRect = new Rect();
        popupView.getGlobalVisibleRect(viewRect);
        // Presses inside the content and every non-press event are forwarded to the content; a
        // press outside closes the popup. Returning true consumes every touch either way.
        if (viewRect.contains((int) event.getX(), (int) event.getY())
            || event.getAction() != MotionEvent.ACTION_DOWN) {
          popupView.dispatchTouchEvent(event);
        } else {
          dismiss();
        }
        return true;
      }
    });
  }

  @Override
  public void onSuccess(VideoModel video) {
    deleteListener.onSuccess(video);
    dismiss();
  }

  @Override
  public void onFailure(VideoModel video, Status status) {
    deleteListener.onFailure(video, status);
  }

}
