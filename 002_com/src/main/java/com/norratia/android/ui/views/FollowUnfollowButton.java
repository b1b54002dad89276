package com.norratia.android.ui.views;

import app.util.NorratiaUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.social.SocialServiceRegistry;
import com.norratia.android.ui.tasks.FollowToggleTask;

/**
 * A button that supports follow/unfollow actions from within norratia
 */
public class FollowUnfollowButton extends ToggleButton {
    /**
     * Task that handles following/unfollowing users
     */
    private FollowToggleTask followTask;

    /**
     * A listener that is notified when a follow/unfollow task completes
     */
    private FollowToggleTask.FollowToggleListener taskListener;

    /**
     * A click listener that's notified when this button is clicked
     */
    private OnClickListener clickListener;

    /**
     * The user whose follow status will be queried and toggled
     */
    private UserModel user;

    public FollowUnfollowButton(Context context) {
        super(context);
        init();
    }

    public FollowUnfollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FollowUnfollowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The labels are reversed on purpose: the checked state means "not following" and shows
        // Follow. setUser inverts is_user_following to match.
        setTextOn(NorratiaUtils.getString("norratiaFollow"));
        setTextOff(NorratiaUtils.getString("norratiaUnfollow"));

        // The internal listener is installed on the superclass, because the override below only
        // stores the external listener.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onClick(view);
                }

                if (user != null) {
                    // Any earlier request still in flight is cancelled, so rapid taps result in
                    // only the newest action.
                    if (followTask != null) followTask.cancel(true);

                    // isChecked already reflects the toggle made by this click, so checked now
                    // means the user has just chosen to unfollow.
                    FollowToggleTask.FollowAction action = isChecked() ? FollowToggleTask.FollowAction.UNFOLLOW : FollowToggleTask.FollowAction.FOLLOW;
                    followTask = new FollowToggleTask(taskListener, action);
                    followTask.execute(user.id);
                }
            }
        });

        // The button stays hidden until setUser is given a user while logged in.
        setVisibility(View.INVISIBLE);
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        clickListener = onClickListener;
    }

    /**
     * Listener that will be notified when the follow/unfollow is complete
     */
    public void setFollowUnfollowTaskListener(FollowToggleTask.FollowToggleListener listener) {
        this.taskListener = listener;
    }

    /**
     * User whose follow state will be queried for
     */
    public void setUser(UserModel user) {
       // The user is cleared first, so clicks trigger no task while the button is hidden or the
       // user is invalid.
       this.user = null;
       if (user == null || !SocialServiceRegistry.getService(SocialServiceRegistry.ServiceType.NORRATIA).isLoggedIn()) {
           setVisibility(View.INVISIBLE);
       }
       else {
           if (user.is_user_following) {
               setChecked(false);
           }
           else {
               setChecked(true);
           }
           this.user = user;
           setVisibility(View.VISIBLE);
       }
    }
}
