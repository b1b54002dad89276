package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.service.ApiClient;

/**
 * Asks for a password reset for the user name or email passed to execute (ForgotPasswordFragment
 * runs it) and reports only success or the failure status.
 */
public final class StatusActionTask extends AsyncTask<String, Void, GenericResponseModel<?>> {
	private StatusActionListener listener;

	public StatusActionTask(StatusActionListener listener){
		this.listener = listener;
	}

	@Override
	protected GenericResponseModel<?> doInBackground(String... params) {
		// execute must be given the user name or email as its first argument.
		String statusId = params[0];
		return ApiClient.forgotPassword(statusId);
	}
	
	public interface StatusActionListener {
		public void onSuccess();
		public void onFailure(com.norratia.android.server.model.Status status);
	}	
	
	@Override
    protected void onPostExecute(GenericResponseModel<?> resp) {
		
		if(listener != null)
		{
			if(resp != null && resp.status != null && resp.status.equals(com.norratia.android.server.model.Status.ERROR_CODE_OK))
				listener.onSuccess();
			else
				if(resp != null )
					listener.onFailure(resp.status);
				else
					listener.onFailure(null);
		}
	}
}
