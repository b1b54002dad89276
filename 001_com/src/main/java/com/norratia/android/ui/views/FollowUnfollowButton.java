/*
 * A ToggleButton that follows or unfollows a user through FollowToggleTask when tapped, and stays
 * hidden until setUser supplies a user while the Norratia account is linked. Its own click handler
 * first runs any listener given through setOnClickListener. Then, if a user is set, it cancels any
 * running task and starts a new one with the user's id, reporting to the listener from
 * setFollowUnfollowTaskListener.
 */
package com.norratia.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.share.ConfigManager;
import com.norratia.android.ui.tasks.FollowToggleTask;

public class FollowUnfollowButton extends ToggleButton {
    private UserModel user;
    private FollowToggleTask followTask;
    private View.OnClickListener clickListener;
    private FollowToggleTask.FollowToggleListener taskListener;

    public FollowUnfollowButton(Context context) {
        super(context);

        this.setupClickHandling();
    }

    public FollowUnfollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setupClickHandling();
    }

    public FollowUnfollowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.setupClickHandling();
    }

    private void setupClickHandling() {
        // Checked shows the follow label and unchecked shows the unfollow label, so checked means
        // not yet following.
        this.setTextOn(Norratia.getString("norratiaFollow"));
        this.setTextOff(Norratia.getString("norratiaUnfollow"));

        // Registered through super, so the override below cannot replace this handler.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FollowUnfollowButton.this.clickListener != null) {
                    FollowUnfollowButton.this.clickListener.onClick(v);
                }

                if (FollowUnfollowButton.this.user != null) {
                    if (FollowUnfollowButton.this.followTask != null) {
                        // Cancelling with interruption leaves only the latest tap's request
                        // running.
                        FollowUnfollowButton.this.followTask.cancel(true);
                    }

                    // ToggleButton flips its checked state before the click listener runs, so this
                    // reads the new state. Tapping an unchecked button for a followed user checks
                    // it and sends UNFOLLOW.
                    if (FollowUnfollowButton.this.isChecked()) {
                        FollowUnfollowButton.this.followTask = new FollowToggleTask(FollowUnfollowButton.this.taskListener, FollowToggleTask.FollowAction.UNFOLLOW);
                    } else {
                        FollowUnfollowButton.this.followTask = new FollowToggleTask(FollowUnfollowButton.this.taskListener, FollowToggleTask.FollowAction.FOLLOW);
                    }

                    // If setFollowUnfollowTaskListener was never called, the task gets a null
                    // listener.
                    FollowUnfollowButton.this.followTask.execute(new String[] {
                            FollowUnfollowButton.this.user.id
                    });
                }
            }
        });

        // By default, toggle button is invisible until a user is assigned
        this.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Stores the listener for the internal handler to call, instead of replacing that handler.
        this.clickListener = l;
    }

    public void setFollowUnfollowTaskListener(FollowToggleTask.FollowToggleListener l) {
        this.taskListener = l;
    }

    public void setUser(UserModel user) {
        // Cleared first, so a null user or an unlinked account leaves no earlier user behind, and
        // taps then start no task.
        this.user = null;
        if (user == null || ConfigManager.forAccount(ConfigManager.LinkedAccountType.NORRATIA).isLinked() == false) {
            this.setVisibility(View.INVISIBLE);
        } else {
            // A followed user starts unchecked, showing the unfollow label.
            if (user.is_user_following) {
                this.setChecked(false);
            } else {
                this.setChecked(true);
            }
            this.user = user;
            this.setVisibility(View.VISIBLE);
        }
    }
}
