/*
 * Logs a user in off the main thread and hands the result to a listener. execute takes the user
 * name, then the password, and doInBackground sends both to ApiClient.login. onPostExecute runs on
 * the main thread and turns the reply into onSuccess with the token model or onFailure with a
 * status.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.model.sdk.AuthTokenModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.service.ApiClient;

public final class AuthTask extends AsyncTask<String, Void, GenericResponseModel<AuthTokenModel>> {
	private AuthListener listener;

	public AuthTask(AuthListener listener){
		this.listener = listener;
	}

	@Override
	protected GenericResponseModel<AuthTokenModel> doInBackground(String... params) {
		String username = params[0];
		String password = params[1];
		return ApiClient.login(username, password);
	}
	
	public interface AuthListener {
		public void onSuccess(AuthTokenModel resp);
		public void onFailure(com.norratia.android.server.model.Status status);
	}	
	
	@Override
    protected void onPostExecute(GenericResponseModel<AuthTokenModel> resp) {
		
		if(listener != null)
		{
			if(resp != null)
			{
				// Success also needs a user in the token, so an OK reply with no user goes to
				// onFailure carrying the OK status, and a null reply gives onFailure(null).
				if(resp.response != null && resp.response.user != null && resp.status != null && resp.status.equals(com.norratia.android.server.model.Status.ERROR_CODE_OK))
					listener.onSuccess(resp.response);
				else
					listener.onFailure(resp.status);
			}
			else
				listener.onFailure(null);
		}
	}
}
