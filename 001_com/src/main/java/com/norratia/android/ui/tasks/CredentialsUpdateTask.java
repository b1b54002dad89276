/*
 * The credential type fixed at construction picks which ApiClient call doInBackground makes.
 * onPostExecute turns the returned status into either the success dialog or a failure callback
 * that carries this task.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.service.ApiClient;

/**
 * Changes the account email or password. execute takes the current password first, then the new
 * value.
 */
public final class CredentialsUpdateTask extends AsyncTask<String, Void, GenericResponseModel<?>> {
	public enum CredentialType { EMAIL, PASSWORD }
	/**
	 * Public, so the listener can tell which credential failed.
	 */
	public CredentialType credentialType;
	
	private CredentialsUpdateListener listener;

	public CredentialsUpdateTask(CredentialsUpdateListener listener, CredentialType credentialType){
		this.listener = listener;
		this.credentialType = credentialType;
	}

	@Override
	protected GenericResponseModel<?> doInBackground(String... params) {
		// params must hold at least two strings; fewer throws on the background thread.
		String currentPassword = params[0];
		String newValue = params[1];
		switch (credentialType) {
		case EMAIL:
			// The two ApiClient calls take their arguments in opposite orders: the new email comes
			// before the password, but a password change puts the current password first.
			return ApiClient.changeEmail(newValue, currentPassword);
		case PASSWORD:
			return ApiClient.changePassword(currentPassword, newValue);
		}
		return null;
	}
	
	public interface CredentialsUpdateListener {
		public void showSuccessDialog();
		public void onCredentialsUpdateFailed(CredentialsUpdateTask task, com.norratia.android.server.model.Status status);
	}	
	
	@Override
    protected void onPostExecute(GenericResponseModel<?> resp) {
		
		if(listener != null)
		{
			// Any result that is not OK fails, including a null response, in which case the status
			// passed is null. The listener can read credentialType from the task it receives.
			if(resp != null && resp.status != null && resp.status.equals(com.norratia.android.server.model.Status.ERROR_CODE_OK))
				listener.showSuccessDialog();
			else
				if(resp != null)
					listener.onCredentialsUpdateFailed(this, resp.status);
				else
					listener.onCredentialsUpdateFailed(this, null);
		}
	}
}
