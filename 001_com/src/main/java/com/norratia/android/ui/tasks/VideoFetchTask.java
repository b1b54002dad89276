/*
 * Runs one request on a background thread using the id of the model given at construction, then
 * reports the outcome on the main thread.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.server.service.ApiClient;

/**
 * Deletes the video with the id of the given model (the edit popup's confirmed delete); the
 * listener receives that same model.
 */
public final class VideoFetchTask extends AsyncTask<Void, Void, GenericResponseModel<?>> {
	private VideoFetchListener listener;
	/**
	 * Must be non-null with a video id set, since doInBackground reads video.video_id without a
	 * check.
	 */
	private VideoModel video;

	public VideoFetchTask(VideoFetchListener listener, VideoModel v){
		this.listener = listener;
		this.video = v;
	}

	@Override
	protected GenericResponseModel<?> doInBackground(Void... params) {
		return ApiClient.deleteVideo(video.video_id);
	}
	
	public interface VideoFetchListener {
		public void onSuccess(VideoModel vid);
		public void onFailure(VideoModel vid, com.norratia.android.server.model.Status error);
	}	
	
	@Override
    protected void onPostExecute(GenericResponseModel<?> resp) {
		
		if(listener != null)
		{
			// Only an OK status is success; any other status is passed to onFailure, and a null
			// reply gives a null status.
			if(resp != null && resp.status != null && resp.status.equals(com.norratia.android.server.model.Status.ERROR_CODE_OK))
				listener.onSuccess(video);
			else
				if(resp != null )
					listener.onFailure(video, resp.status);
				else
					listener.onFailure(video, null);
		}
	}
}
