package com.norratia.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.tasks.LikeToggleTask;

/**
 * A button that likes/unlikes a video from within norratia. Checked means the video is liked.
 */
public class LikeUnlikeButton extends ToggleButton {
    /**
     * Task that handles liking/unliking the video
     */
    private LikeToggleTask likeTask;

    /**
     * A listener that is notified when a like/unlike task completes
     */
    private LikeToggleTask.LikeToggleListener taskListener;

    /**
     * The video whose like state is toggled
     */
    private VideoModel video;

    public LikeUnlikeButton(Context context) {
        super(context);
        init();
    }

    public LikeUnlikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LikeUnlikeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a video the tap still flips the checked state, but no request is sent.
                if (video != null) {
                    // Only the newest tap's request reports back.
                    if (likeTask != null) likeTask.cancel(true);

                    // isChecked already reflects this click: checked now means the user likes it.
                    final LikeToggleTask.LikeAction action = isChecked() ? LikeToggleTask.LikeAction.LIKE : LikeToggleTask.LikeAction.UNLIKE;
                    // Captured so a later setVideo cannot move this request's count change onto
                    // another video.
                    final VideoModel likedVideo = video;
                    likeTask = new LikeToggleTask(new LikeToggleTask.LikeToggleListener() {
                        @Override
                        public void onSuccess() {
                            // The server took the action, so the shown count follows it before the
                            // listener redraws the counts.
                            if (action == LikeToggleTask.LikeAction.LIKE) {
                                likedVideo.like_count++;
                            } else {
                                likedVideo.like_count--;
                            }
                            if (taskListener != null) {
                                taskListener.onSuccess();
                            }
                        }

                        @Override
                        public void onFailure(LikeToggleTask task) {
                            // Nothing here reverts the checked state; after a failure the button
                            // shows what the tap set until the listener changes it.
                            if (taskListener != null) {
                                taskListener.onFailure(task);
                            }
                        }
                    }, action);
                    // The video id is the task's only parameter; the action was fixed in the
                    // constructor.
                    likeTask.execute(likedVideo.video_id);
                }
            }
        });
    }

    /**
     * Listener that will be notified when the like/unlike is complete
     */
    public void setLikeUnlikeTaskListener(LikeToggleTask.LikeToggleListener listener) {
        this.taskListener = listener;
    }

    /**
     * Video whose like state this button toggles; it starts out not liked.
     */
    public void setVideo(VideoModel video) {
        this.video = video;

        // setChecked does not run the click listener, so no request is sent. A task for the
        // previous video keeps running and may still change that video's count.
        setChecked(false);
    }
}
