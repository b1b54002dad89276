package com.norratia.android.ui.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Shows the post button of the comment field only while the field holds some text (as 1.6.0's
 * watch screen does). Enabling stays with the post itself: the button is disabled while a comment
 * is being posted and enabled again when the answer comes, also after the field was cleared.
 */
final class CommentTextWatcher implements TextWatcher
{
	private WatchFragment owner;
	private EditText commentInput;
	private Button submitButton;

	CommentTextWatcher(final WatchFragment owner,
		final EditText commentInput, final Button submitButton)
	{
		this.owner = owner;
		this.commentInput = commentInput;
		this.submitButton = submitButton;
		// Set here as well, so a field that already holds text when the watcher is attached shows
		// the button before any edit.
		submitButton.setVisibility(commentInput.getText().length() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Left empty: only the finished text matters, and afterTextChanged sees it.
	 */
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public final void afterTextChanged(Editable s)
	{
		// Runs after every edit, including clearing the field after a post, which hides the button
		// again.
		submitButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
	}
}
