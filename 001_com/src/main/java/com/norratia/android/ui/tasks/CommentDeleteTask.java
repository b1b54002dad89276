/*
 * Passes the comment's id to ApiClient.deleteComment in doInBackground. onPostExecute then calls
 * exactly one of the listener's two callbacks, chosen by the returned status.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.service.ApiClient;

/**
 * Deletes the given comment; the listener receives that same comment on success.
 */
public final class CommentDeleteTask extends AsyncTask<Void, Void, GenericResponseModel<?>> {
	private CommentDeleteListener listener;
	private CommentModel comment;

	public CommentDeleteTask(CommentDeleteListener listener, CommentModel comment){
		this.listener = listener;
		this.comment = comment;
	}

	@Override
	protected GenericResponseModel<?> doInBackground(Void... params) {
		// The comment must be non-null, or reading its id throws on the background thread.
		return ApiClient.deleteComment(comment.id);
	}
	
	public interface CommentDeleteListener {
		public void onCommentDeleted(CommentModel comment);
		public void onDeleteCommentError();
	}	
	
	@Override
    protected void onPostExecute(GenericResponseModel<?> resp) {
		
		if(listener != null)
		{
			// A null response, a missing status or any status other than OK all count as an error.
			// A null listener hears neither outcome.
			if(resp != null && resp.status != null && resp.status.equals(com.norratia.android.server.model.Status.ERROR_CODE_OK))
				listener.onCommentDeleted(comment);
			else
				listener.onDeleteCommentError();
		}
	}
}
