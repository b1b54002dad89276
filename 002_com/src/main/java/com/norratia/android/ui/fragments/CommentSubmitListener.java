package com.norratia.android.ui.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norratia.android.social.SocialService;
import com.norratia.android.social.SocialServiceRegistry;
import com.norratia.android.social.SocialServiceRegistry.ServiceType;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.dialog.SignInDialog;
import com.norratia.android.ui.tasks.CommentsLoadHost;

import app.util.NorratiaUtils;

/**
 * 	Responds to clicks on comment submission buttons, fragment-wide.
 *
 */
final class CommentSubmitListener implements View.OnClickListener
{
	private Button submitButton;
	private EditText commentInput;
	private WatchFragment owner;

	/**
	 * Initializes the parameters of the listener.
	 * 
	 * @param owner The fragment using this listener.
	 * @param commentInput The text field holding the comment
	 * @param submitButton The button used to submit and post comments
	 */
	CommentSubmitListener(final WatchFragment owner,
		final EditText commentInput, final Button submitButton)
	{
		this.owner = owner;
		this.commentInput = commentInput;
		this.submitButton = submitButton;
	}

	@Override
	public final void onClick(final View v)
	{
		// Posting needs a signed-in service account; otherwise a sign-in dialog is shown and
		// nothing is sent.
		SocialService persistentService = SocialServiceRegistry
			.getService(ServiceType.NORRATIA);
		if (!persistentService.isLoggedIn())
		{
			NorratiaActivity activity = (NorratiaActivity) owner.getActivity();
			SignInDialog signIn = new SignInDialog(activity,
				NorratiaUtils.getString("norratiaMustSignInToComment"));
			signIn.show(activity.getSupportFragmentManager(), null);
		}
		else
		{
			// Assumes currentIndex is a valid index into owner.videos; an out-of-range index
			// throws here.
			String videoId = owner.videos.get(owner.currentIndex).video_id;
			String comment = commentInput.getEditableText().toString();
			// Disabled before the task starts so a second tap cannot post the same comment twice.
			submitButton.setEnabled(false);
			// Only one fragment-wide task runs at a time; a newer submit cancels any earlier
			// pending one.
			if (owner.commentPostTask != null)
			{
				owner.commentPostTask.cancel(true);
			}
			owner.commentPostTask = new CommentsLoadHost(owner, videoId,
				persistentService.getUsername(), comment);
			owner.commentPostTask.execute();
		}
	}
}
