/*
 * Loads one page of comments for an owner id and appends them to a list the caller passes in. The
 * request runs in doInBackground, and onPostExecute, on the main thread, adds the page's comments
 * to that list before calling onPageLoaded, so the caller sees the grown list when notified. Each
 * task fetches only the single page given to its constructor.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.model.sdk.CommentFeedModel;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.service.ApiClient;

import java.util.List;

public final class CommentFeedTask extends AsyncTask<Void, Void, GenericResponseModel<CommentFeedModel>> {
	private CommentFeedListener listener;
	/**
	 * Shared with the caller; this task only appends to it and never clears it, so repeated pages
	 * accumulate in the order their tasks complete.
	 */
	private List<CommentModel> comments;
	private int page = 0;
	private String ownerId;
	
	public CommentFeedTask(List<CommentModel> comments, CommentFeedListener listener, String ownerId, int page){
		this.comments = comments;
		this.listener = listener;
		this.ownerId = ownerId;
		this.page = page;
	}

	@Override
	protected GenericResponseModel<CommentFeedModel> doInBackground(Void... params) {
		return ApiClient.getComments(ownerId, page);
	}
	
	public interface CommentFeedListener {
		public void onPageLoaded(int page, int lastPage);
		public void onError();
	}	
	
	@Override
    protected void onPostExecute(GenericResponseModel<CommentFeedModel> resp) {
		
		if(resp != null && resp.status != null && resp.response != null && resp.status.equals(com.norratia.android.server.model.Status.ERROR_CODE_OK))
		{
			int lastPage = resp.response.last_page;
			@SuppressWarnings("unused")
			int total = resp.response.total;
			
			if(resp.response.comment_list != null) {
				for(CommentModel comment : resp.response.comment_list) {
					comments.add(comment);
				}
			}
			
			if (listener != null) {
				listener.onPageLoaded(this.page, lastPage);
			}
		}
		else
		{
			// Every failure, with or without a status, ends in onError, which carries no details.
			if (resp != null && resp.status != null) {
				if (listener != null) {
					listener.onError();
				}
			}
			else {
				if (listener != null) {
					listener.onError();
				}
			}
		}
	}
}
