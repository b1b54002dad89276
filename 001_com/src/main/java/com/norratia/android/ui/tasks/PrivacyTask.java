package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.server.service.ApiClient;

/**
 * Makes the given video public or private, according to the level fixed at construction.
 */
public final class PrivacyTask extends AsyncTask<Void, Void, GenericResponseModel<?>> {
	public enum PrivacyLevel { PUBLIC, PRIVATE }
	/**
	 * Public, so the listener can read which level was asked for; both callbacks receive the task.
	 */
	public PrivacyLevel level;
	
	private PrivacyListener listener;
	/**
	 * Must be non-null with a video_id; it is handed back unchanged to the success callback.
	 */
	private VideoModel video;

	public PrivacyTask(PrivacyListener listener, PrivacyLevel level, VideoModel video){
		this.listener = listener;
		this.level = level;
		this.video = video;
	}

	@Override
	protected GenericResponseModel<?> doInBackground(Void... params) {
		// true asks for private, false for public.
		return ApiClient.setVideoPrivacy(video.video_id, level == PrivacyLevel.PRIVATE);
	}
	
	public interface PrivacyListener {
		public void onVideoPrivacyChanged(PrivacyTask task, VideoModel video);
		/**
		 * No status is passed; the task's level tells which change failed.
		 */
		public void onPrivacyError(PrivacyTask task);
	}	
	
	@Override
    protected void onPostExecute(GenericResponseModel<?> resp) {
		
		if(listener != null)
		{
			// Only an OK status counts as success; the video model itself is not changed here.
			if(resp != null && resp.status != null && resp.status.equals(com.norratia.android.server.model.Status.ERROR_CODE_OK))
				listener.onVideoPrivacyChanged(this, video);
			else
				listener.onPrivacyError(this);
		}
	}
}
