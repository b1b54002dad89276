/*
 * Loads a user model by user name off the main thread and passes the model, or the reason it could
 * not be loaded, to a listener.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.service.ApiClient;

public final class UserFetchTask extends AsyncTask<Void, Void, GenericResponseModel<UserModel>> {
	private UserFetchListener listener;
	private String userName;

	public UserFetchTask(UserFetchListener listener, String userName){
		this.listener = listener;
		this.userName = userName;
	}

	@Override
	protected GenericResponseModel<UserModel> doInBackground(Void... params) {
		// Without a user name no request is made and the result is null
		if (userName != null)
			return ApiClient.getUser(userName);
		return null;
	}
	
	public interface UserFetchListener {
		public void onSuccess(UserModel resp);
		public void onFailure(com.norratia.android.server.model.Status status);
	}	
	
	@Override
    protected void onPostExecute(GenericResponseModel<UserModel> resp) {
		
		if(listener != null)
		{
			// Success needs both an OK status and a user in the reply, so an OK reply with no user
			// goes to onFailure carrying the OK status. A null reply, as when no user name was
			// given, gives onFailure(null).
			if(resp != null && resp.status != null && resp.response != null && resp.status.equals(com.norratia.android.server.model.Status.ERROR_CODE_OK))
				listener.onSuccess(resp.response);
			else
				if(resp != null && resp.status != null)
					listener.onFailure(resp.status);
				else
					listener.onFailure(null);
		}
	}
}
