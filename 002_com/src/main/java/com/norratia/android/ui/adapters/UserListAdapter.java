package com.norratia.android.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.NorratiaUtils;

import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.social.NorratiaShare;
import com.norratia.android.ui.tasks.FollowToggleTask;
import com.norratia.android.ui.views.FollowUnfollowButton;

import java.util.List;

/**
 * Adapter for follow-list rows: the user's name and, when signed in, a follow/unfollow button
 * (none on the signed-in user's own row, as the watch screen shows none for the author).
 */
public final class UserListAdapter extends ArrayAdapter<UserModel> {
	/**
	 * The list the ArrayAdapter was given; getCount, getUser and getView read it directly.
	 */
	private List<UserModel> users;
	private Context context;
	private FollowToggleTask.FollowToggleListener followListener;

	public UserListAdapter(Context context, int resource, List<UserModel> users) {
		super(context, 0, users);
		this.context = context;
		this.users = users;
	}

	/**
	 * Listener told when a follow/unfollow started from a row completes.
	 */
	public void setFollowListener(FollowToggleTask.FollowToggleListener listener) {
		this.followListener = listener;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	/**
	 * The user at this position, or null for a position outside the list (such as a header or
	 * footer row).
	 */
	public UserModel getUser(int position) {
		if (position >= 0 && position < users.size()) {
			return users.get(position);
		}
		else {
			return null;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// position must lie inside users; unlike getUser, there is no range check here.
		UserModel user = users.get(position);
		// convertView is not reused: every call builds a fresh row, button included.
		int padding = NorratiaUtils.getDimenPixelSize("norratiaFollowListPadding");

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		row.setPadding(padding, padding, padding, padding);

		TextView username = new TextView(context);
		username.setTextColor(Color.BLACK);
		username.setText(user.username);
		// Zero width with weight 1 makes the name take all the room the button leaves.
		row.addView(username, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

		FollowUnfollowButton followUnfollow = new FollowUnfollowButton(context);
		// The button must not take the row's clicks, which open the user's profile.
		followUnfollow.setFocusable(false);
		followUnfollow.setFollowUnfollowTaskListener(followListener);
		// Compared by id; a user with a null id is never taken for the signed-in user and always
		// gets a button.
		followUnfollow.setUser(user.id != null && user.id.equals(NorratiaShare.getUserId()) ? null : user);
		row.addView(followUnfollow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return row;
	}
}
