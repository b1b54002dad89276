package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.model.sdk.AddedCommentModel;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.service.ApiClient;

/**
 * Posts a comment on a video as the signed-in user and hands back the comment the server stored.
 */
public final class CommentsLoadHost extends AsyncTask<Void, Void, GenericResponseModel<AddedCommentModel>> {
	/**
	 * Callbacks run on the UI thread from onPostExecute; with no listener the result is dropped.
	 */
	private CommentsLoadListener listener;
	private String videoId;
	/**
	 * The poster's name as the screen knows it; the server takes the poster from the user token.
	 */
	private String username;
	private String text;

	public CommentsLoadHost(CommentsLoadListener listener, String videoId, String username, String text){
		this.listener = listener;
		this.videoId = videoId;
		this.username = username;
		this.text = text;
	}

	@Override
	protected GenericResponseModel<AddedCommentModel> doInBackground(Void... params) {
		// Runs on a worker thread; only videoId and text are passed to the server call.
		return ApiClient.addComment(videoId, text);
	}
	
	public interface CommentsLoadListener {
		/**
		 * Receives the comment object from the server response, not one built from the local
		 * fields.
		 */
		public void onCommentPosted(CommentModel comment);
		public void onCommentError(com.norratia.android.server.model.Status status);
	}	
	
	@Override
    protected void onPostExecute(GenericResponseModel<AddedCommentModel> resp) {
		
		if(listener != null)
		{
			// Success needs an OK status and the stored comment; the status passed on failure is
			// null when none came back.
			if(resp != null && resp.status != null && resp.response != null && resp.response.comment != null && resp.status.equals(com.norratia.android.server.model.Status.ERROR_CODE_OK))
				listener.onCommentPosted(resp.response.comment);
			else
				if(resp != null)
					listener.onCommentError(resp.status);
				else
					listener.onCommentError(null);
		}
	}
}
