/*
 * Builds every comment row in code: a weighted vertical column with the author in bold, the text
 * and the age from TextFormatter.formatUploadTime, plus a delete button when the comment's id is
 * in selectedCommentIds at the moment getView runs. The adapter reads the same list it hands to
 * ArrayAdapter, so getCount, getItem and getView all see changes made through either. A delete tap
 * hands the comment to a CommentDeleteTask, which reports to the listener given at construction.
 */
package com.norratia.android.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.NorratiaUtils;

import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.ui.tasks.CommentDeleteTask;
import com.norratia.android.ui.util.TextFormatter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter for the comment rows under the player: author, text and age of each comment. Comments
 * whose id is in selectedCommentIds (the ones posted from this screen) get a delete button.
 */
public final class CommentAdapter extends ArrayAdapter<CommentModel> {
	private List<CommentModel> comments;
	private Context context;
	private CommentDeleteTask.CommentDeleteListener deleteListener;

	/**
	 * Ids of the comments that may be deleted from this list.
	 */
	public final Set<String> selectedCommentIds = new HashSet<String>();

	public CommentAdapter(Context context, int resource, List<CommentModel> comments,
			CommentDeleteTask.CommentDeleteListener deleteListener) {
		// Resource 0 is never inflated, because getView builds every row itself; the list is
		// passed on, not copied, so ArrayAdapter's add and remove change what getCount reports.
		super(context, 0, comments);
		this.context = context;
		this.comments = comments;
		this.deleteListener = deleteListener;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public CommentModel getItem(int position) {
		// Out-of-range positions, such as -1 or comments.size() for a header or footer row, give
		// null instead of throwing.
		if (position >= 0 && position < comments.size()) {
			return comments.get(position);
		}
		else {
			return null;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Unlike getItem, this reads the list unchecked, so position must lie within 0..size-1.
		final CommentModel comment = comments.get(position);
		int padding = NorratiaUtils.getDimenPixelSize("norratiaWatchPadding");

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		// Vertical padding is half the horizontal: a padding of 16 px gives 8 px at the top and
		// bottom.
		row.setPadding(padding, padding / 2, padding, padding / 2);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		// Width 0 with weight 1 lets the text column take all the width the delete button leaves.
		row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

		TextView author = new TextView(context);
		author.setTextColor(Color.BLACK);
		author.setTypeface(null, Typeface.BOLD);
		// A comment with no user still gets a row, with an empty author line.
		author.setText(comment.user != null ? comment.user.username : "");
		texts.addView(author);

		TextView text = new TextView(context);
		text.setTextColor(Color.BLACK);
		text.setText(comment.comment);
		texts.addView(text);

		TextView time = new TextView(context);
		time.setTextColor(Color.GRAY);
		time.setText(TextFormatter.formatUploadTime(comment.creation_time));
		texts.addView(time);

		// A comment with a null id never gets a delete button, even if null was put into the set.
		if (comment.id != null && selectedCommentIds.contains(comment.id)) {
			ImageButton delete = new ImageButton(context);
			delete.setImageResource(android.R.drawable.ic_menu_delete);
			delete.setBackgroundColor(Color.TRANSPARENT);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button is disabled at once, so the same comment cannot be deleted twice.
					v.setEnabled(false);
					// The row stays in place here; removing it is left to the listener the task
					// reports to.
					new CommentDeleteTask(deleteListener, comment).execute();
				}
			});
			row.addView(delete, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return row;
	}
}
