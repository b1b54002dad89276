package com.norratia.android.ui.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

/**
 * Keeps the post button of the comment field enabled only while the field holds some text.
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
		submitButton.setEnabled(commentInput.getText().length() > 0);
	}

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
		submitButton.setEnabled(s.length() > 0);
	}
}
