/*
 * Likes or unlikes the video whose id is passed to execute, then reports the outcome to the
 * listener on the main thread.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.service.ApiClient;

public final class LikeToggleTask extends AsyncTask<String, Void, GenericResponseModel<?>> {
	public enum LikeAction { LIKE, UNLIKE }
	private LikeAction action;
	
	private LikeToggleListener listener;

	public LikeToggleTask(LikeToggleListener listener, LikeAction action){
		this.listener = listener;
		this.action = action;
	}
	
	/**
	 * A failure handler receives the task and can read from it which action failed; onSuccess gets
	 * no task.
	 */
	public LikeAction getAction() {
		return action;
	}

	@Override
	protected GenericResponseModel<?> doInBackground(String... params) {
		String id = params[0];
		switch (action) {
		case LIKE:
			return ApiClient.likeVideo(id);
		case UNLIKE:
			return ApiClient.unlikeVideo(id);
		}
		return null;
	}
	
	public interface LikeToggleListener {
		public void onSuccess();
		public void onFailure(LikeToggleTask task);
	}	
	
	@Override
    protected void onPostExecute(GenericResponseModel<?> resp) {
		
		if(listener != null)
		{
			// Only an OK status is success; a non-OK status and a null reply both call
			// onFailure(this), and no status is passed on.
			if(resp != null && resp.status != null && resp.status.equals(com.norratia.android.server.model.Status.ERROR_CODE_OK))
				listener.onSuccess();
			else
				if(resp != null )
					listener.onFailure(this);
				else
					listener.onFailure(this);
		}
	}
}
