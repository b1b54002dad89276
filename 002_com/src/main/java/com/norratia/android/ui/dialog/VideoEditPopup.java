/*
 * Popup for one video, with a delete button and a privacy toggle. Delete needs two clicks: the
 * first relabels the button and sets deleteConfirmed, and the second disables both buttons and
 * starts a VideoFetchTask with this popup as its listener. The popup's onSuccess and onFailure
 * pass the result on to the caller's callback, and success also dismisses the popup. The privacy
 * button starts a PrivacyTask that reports straight to the caller's listener, and it flips
 * isPrivate and the label at once, without waiting for the result.
 */
package com.norratia.android.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import app.util.NorratiaUtils;
import com.norratia.android.server.model.Status;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.tasks.PrivacyTask;
import com.norratia.android.ui.tasks.VideoFetchTask;

public final class VideoEditPopup extends PopupWindow
  implements VideoFetchTask.VideoFetchListener
{
  private PrivacyTask.PrivacyListener privacyListener;
  private VideoFetchTask.VideoFetchListener deleteCallback;
  private Button deleteButton;
  private Button privatePublicButton;
  private boolean deleteConfirmed = false;
  /**
   * A local copy of the video's flag, flipped on each click rather than by task results. It
   * decides both the level that is requested next and the button label.
   */
  private boolean isPrivate;
  /**
   * Only the latest privacy request is kept. One still running is cancelled before the next
   * starts.
   */
  private PrivacyTask pendingPrivacyTask = null;
  private VideoModel video;

  public VideoEditPopup(Context paramContext, VideoModel paramVideo, PrivacyTask.PrivacyListener paramPrivacyListener, VideoFetchTask.VideoFetchListener paramVideoDeleteCallback)
  {
    super(paramContext);
    video = paramVideo;
    privacyListener = paramPrivacyListener;
    deleteCallback = paramVideoDeleteCallback;
    View localView =  ((LayoutInflater)paramContext.getSystemService("layout_inflater")).inflate(NorratiaUtils.getResourceId("layout", "z_norratia_popup_edit_video"), null, false);
    deleteButton = ((Button)localView.findViewById(NorratiaUtils.getResourceId("id", "delete")));
    // First click asks for confirmation, the second one deletes the video
    deleteButton.setOnClickListener(new View.OnClickListener() { @Override
	public final void onClick(View paramView) {
	  if (deleteConfirmed)
	    {
	      // Disabling both buttons stops a second delete or a privacy change from starting while
	      // the delete request runs.
	      privatePublicButton.setEnabled(false);
	      deleteButton.setEnabled(false);
	      new VideoFetchTask(VideoEditPopup.this, video).execute(new Void[0]);
	      return;
	    }
	  deleteButton.setText(NorratiaUtils.getString("norratiaReallyDelete"));
	  deleteButton.setTextColor(-65536);
	  deleteConfirmed = true;
	}
      });
    privatePublicButton = ((Button)localView.findViewById(NorratiaUtils.getResourceId("id", "privatePublic")));
    isPrivate = video.user_private;
    Button localButton = privatePublicButton;

    String str;
    // A private video gets the make-public label, and a public one gets the make-private label.
    if (isPrivate)
      str = NorratiaUtils.getString("norratiaMakePublic");
    else
      str = NorratiaUtils.getString("norratiaMakePrivate");
    localButton.setText(str);
    privatePublicButton.setOnClickListener(new View.OnClickListener()
      {
	public final void onClick(View paramView)
	{
	  if (pendingPrivacyTask != null)
	    pendingPrivacyTask.cancel(true);
          // The requested level is the opposite of isPrivate. For example, with isPrivate true
          // this asks for PUBLIC, then isPrivate becomes false and the label switches to the
          // make-private text.
          pendingPrivacyTask = new PrivacyTask(privacyListener, isPrivate ? PrivacyTask.PrivacyLevel.PUBLIC : PrivacyTask.PrivacyLevel.PRIVATE, video);
          pendingPrivacyTask.execute(new Void[0]);
	  isPrivate = (!isPrivate);
	  Button localButton = privatePublicButton;
	  String str;
	  if (isPrivate)
	    str = NorratiaUtils.getString("norratiaMakePublic");
	  else
	    str = NorratiaUtils.getString("norratiaMakePrivate");
	  localButton.setText(str);
	}
      });
    setContentView(localView);
    setWindowLayoutMode(-2, -2);
    setFocusable(true);
    // A touch down outside the content closes the popup; everything else goes to the content
    setTouchInterceptor(new View.OnTouchListener() { @SuppressLint("ClickableViewAccessibility")
	public final boolean onTouch(View paramView, MotionEvent paramMotionEvent)
	{
	  Rect localRect = new Rect();
	  localView.getGlobalVisibleRect(localRect);
	  // Only a down outside the content dismisses, so moves and ups that
	  // began inside still reach the content. Raw event coordinates are compared with the global
	  // rectangle.
	  if ((localRect.contains((int)paramMotionEvent.getX(), (int)paramMotionEvent.getY())) || (paramMotionEvent.getAction() != MotionEvent.ACTION_DOWN))
	    localView.dispatchTouchEvent(paramMotionEvent);
	  else
	    dismiss();
	  // Every touch counts as consumed, because it was either forwarded to the content or closed
	  // the popup.
	  return true;
	}
      });
  }

  @Override
  public final void onSuccess(VideoModel v)
  {
    deleteCallback.onSuccess(v);
    // Only success dismisses the popup; on failure it stays open after the callback is told.
    dismiss();
  }

  @Override
  public final void onFailure(VideoModel v, Status statusModel)
  {
    deleteCallback.onFailure(v, statusModel);
  }
}
