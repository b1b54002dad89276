/*
 * Fetches one page of followers or of followed users for a user id and appends them to a list the
 * caller owns. The list type and page are fixed at construction, and the id comes as the first
 * argument to execute. onPostExecute adds the returned users on the main thread before calling
 * onPageLoaded, or else calls onFailure with the page and whatever status came back.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.model.sdk.FollowListModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.service.ApiClient;

import java.util.List;

public final class FollowListTask extends AsyncTask<String, Void, GenericResponseModel<FollowListModel>> {
	public enum FollowListType { FOLLOWERS, FOLLOWING }
	private FollowListType listType = FollowListType.FOLLOWERS;
	
	private FollowListListener listener;
	private List<UserModel> users;
	private int page = 0;
	
	public FollowListTask(List<UserModel> users, FollowListListener listener, FollowListType type, int page){
		this.users = users;
		this.listener = listener;
		this.listType = type;
		this.page = page;
	}

	@Override
	protected GenericResponseModel<FollowListModel> doInBackground(String... params) {
		String id = params[0];
		// listType must not be null, because a switch on a null enum throws NullPointerException.
		switch (listType) {
		case FOLLOWERS:
			return ApiClient.getFollowers(id, page);
		case FOLLOWING:
			return ApiClient.getFollowing(id, page);
		}
		// Reached only if the enum gains a constant not handled above; the null result is then
		// reported as onFailure with a null status.
		return null;
	}
	
	public interface FollowListListener {
		public void onPageLoaded(int page, int lastPage);
		public void onFailure(int page, com.norratia.android.server.model.Status error);
	}	
	
	@Override
    protected void onPostExecute(GenericResponseModel<FollowListModel> resp) {
		
		if(resp != null && resp.status != null && resp.response != null && resp.status.equals(com.norratia.android.server.model.Status.ERROR_CODE_OK))
		{
			int lastPage = resp.response.last_page;
			
			if(resp.response.user_list != null) {
				for(UserModel u : resp.response.user_list) {
					users.add(u);
				}
			}
			
			if (listener != null) {
				listener.onPageLoaded(this.page, lastPage);
			}
		}
		else
		{
			if (resp != null && resp.status != null) {
				if (listener != null) {
					listener.onFailure(this.page, resp.status);
				}
			}
			else {
				if (listener != null) {
					listener.onFailure(this.page, null);
				}
			}
		}
	}
}
