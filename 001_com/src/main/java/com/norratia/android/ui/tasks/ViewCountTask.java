/*
 * The video id from execute goes to ApiClient.markVideoViewed off the UI thread. onPostExecute
 * calls onViewIncremented only when a listener is set and the status equals OK.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.service.ApiClient;

/**
 * Counts one view of the video whose id is passed to execute. Only success is reported.
 */
public final class ViewCountTask extends AsyncTask<String, Void, GenericResponseModel<?>> {
	private ViewCountListener listener;

	public ViewCountTask(ViewCountListener listener){
		this.listener = listener;
	}

	@Override
	protected GenericResponseModel<?> doInBackground(String... params) {
		String videoId = params[0];
		return ApiClient.markVideoViewed(videoId);
	}
	
	public interface ViewCountListener {
		public void onViewIncremented();
	}	
	
	@Override
    protected void onPostExecute(GenericResponseModel<?> resp) {
		
		// Failures, a null response and a missing status are all dropped without a callback, so
		// callers never learn that a view was not counted.
		if(listener != null && resp != null && resp.status != null && resp.status.equals(com.norratia.android.server.model.Status.ERROR_CODE_OK))
			listener.onViewIncremented();
	}
}
