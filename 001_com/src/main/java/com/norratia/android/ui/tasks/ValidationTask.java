package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.request.FieldType;
import com.norratia.android.server.service.ApiClient;

/**
 * Asks the server whether the value passed to execute is acceptable for the field fixed at
 * construction. Only a rejection is reported; an unreachable server reports nothing.
 */
public final class ValidationTask extends AsyncTask<String, Void, GenericResponseModel<?>> {
	private Listener listener;
	private FieldType type;

	public ValidationTask(Listener listener, FieldType type){
		this.listener = listener;
		this.type = type;
	}

	@Override
	protected GenericResponseModel<?> doInBackground(String... params) {
		// Only the first argument is checked; execute needs at least one.
		String value = params[0];
		return ApiClient.validateField(type, value);
	}
	
	public interface Listener {
		public void onValidationError(FieldType type, com.norratia.android.server.model.Status status);
	}	
	
	@Override
    protected void onPostExecute(GenericResponseModel<?> resp) {
		
		// A response without a status is ignored as well; any status other than OK is passed on.
		if(listener != null && resp != null && resp.status != null && !resp.status.equals(com.norratia.android.server.model.Status.ERROR_CODE_OK))
			listener.onValidationError(type, resp.status);
	}
}
