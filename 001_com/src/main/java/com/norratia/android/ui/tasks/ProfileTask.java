package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.model.sdk.CreateProfileModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.service.ApiClient;

/**
 * Creates an account. execute takes the user name, the password and the email, in that order.
 */
public final class ProfileTask extends AsyncTask<String, Void, GenericResponseModel<CreateProfileModel>> {
	private Listener listener;
	/**
	 * Kept from execute's arguments so the success callback can pass it on; the response is not
	 * read for it.
	 */
	private String email;

	public ProfileTask(Listener listener){
		this.listener = listener;
	}

	@Override
	protected GenericResponseModel<CreateProfileModel> doInBackground(String... params) {
		String username = params[0];
		String password = params[1];
		// Written on the worker thread and read in onPostExecute, which AsyncTask runs only after
		// doInBackground returns.
		email = params[2];
		return ApiClient.createProfile(username, password, email);
	}
	
	public interface Listener {
		/**
		 * token is the response's auth_token and may be null; only the user is checked.
		 */
		public void onProfileCreated(UserModel user, String email, String token);
		public void onProfileError(com.norratia.android.server.model.Status status);
	}	
	
	@Override
    protected void onPostExecute(GenericResponseModel<CreateProfileModel> resp) {
		
		if(listener != null)
		{
			// An account without a user is treated as a failure even with an OK status.
			if(resp != null && resp.status != null && resp.response != null && resp.response.user != null && resp.status.equals(com.norratia.android.server.model.Status.ERROR_CODE_OK))
				listener.onProfileCreated(resp.response.user, email, resp.response.auth_token);
			else
				if(resp != null)
					listener.onProfileError(resp.status);
				else
					listener.onProfileError(null);
		}
	}
}
