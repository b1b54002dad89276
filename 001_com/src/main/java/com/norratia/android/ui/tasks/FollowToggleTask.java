/*
 * Sends a follow or unfollow request for the user id given to execute and tells the listener
 * whether it worked. The action is fixed at construction and exposed through getAction. Both
 * callbacks receive the task itself, so the listener can read which action finished. Only an OK
 * status counts as success; any other status or a null reply means failure.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.service.ApiClient;

public final class FollowToggleTask extends AsyncTask<String, Void, GenericResponseModel<?>> {
	public enum FollowAction { FOLLOW, UNFOLLOW }
	private FollowAction action;
	
	private FollowToggleListener listener;

	public FollowToggleTask(FollowToggleListener listener, FollowAction action){
		this.listener = listener;
		this.action = action;
	}
	
	public FollowAction getAction() {
		return action;
	}

	@Override
	protected GenericResponseModel<?> doInBackground(String... params) {
		String id = params[0];
		switch (action) {
		case FOLLOW:
			// fetchUser posts the follow: POST /sdk/v1/users/{id}/follow.
			return ApiClient.fetchUser(id);
		case UNFOLLOW:
			return ApiClient.unfollowUser(id);
		}
		return null;
	}
	
	public interface FollowToggleListener {
		public void onSuccess(FollowToggleTask task);
		public void onFailure(FollowToggleTask task);
	}	
	
	@Override
    protected void onPostExecute(GenericResponseModel<?> resp) {
		
		if(listener != null)
		{
			if(resp != null && resp.status != null && resp.status.equals(com.norratia.android.server.model.Status.ERROR_CODE_OK))
				listener.onSuccess(this);
			else
				if(resp != null )
					listener.onFailure(this);
				else
					listener.onFailure(this);
		}
	}
}
