/*
 * Loads one page of videos from one of three feeds and appends them to a list the caller owns. The
 * feed type picks the ApiClient call in doInBackground, and each call gets the sort order and
 * page; only the user feed uses the user name. onPostExecute adds the page's videos on the main
 * thread and then reports the page, last page and total, or else reports a failure with the page
 * and any status.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.VideoFeedModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.server.service.ApiClient;

import java.util.List;

public final class VideoFeedTask extends AsyncTask<Void, Void, GenericResponseModel<VideoFeedModel>> {
	public enum VideoFeedType {GAME, ACCOUNT, USER}
	private VideoFeedType feedType = VideoFeedType.GAME;
	private VideoFeedListener listener;
	private List<VideoModel> videos;
	/**
	 * Public and read in doInBackground, so a value set before execute is the one sent; the
	 * constructor overwrites this default.
	 */
	public com.norratia.android.server.request.VideoFeedType sort = com.norratia.android.server.request.VideoFeedType.RECENT;
	private int page = 0;
	private String userName;
	
	public VideoFeedTask(List<VideoModel> videos, VideoFeedListener listener, VideoFeedType type, String userName, com.norratia.android.server.request.VideoFeedType sort, int page){
		this.videos = videos;
		this.listener = listener;
		this.feedType = type;
		this.userName = userName;
		this.sort = sort;
		this.page = page;
	}

	@Override
	protected GenericResponseModel<VideoFeedModel> doInBackground(Void... params) {
		switch (feedType) {
		case GAME:
			return ApiClient.getGameFeed(sort, page);
		case ACCOUNT:
			return ApiClient.getVideoFeed(sort, page);
		case USER:
			return ApiClient.getUserFeed(userName, sort, page);
		}
		return null;
	}
	
	public interface VideoFeedListener {
		/**
		 * Receives the task itself, whose public sort field shows the order the page was fetched
		 * in.
		 */
		public void onPageLoaded(VideoFeedTask task, int page, int lastPage, int total);
		public void onFailure(int page, com.norratia.android.server.model.Status error);
	}	
	
	@Override
    protected void onPostExecute(GenericResponseModel<VideoFeedModel> resp) {
				
		if(resp != null && resp.status != null && resp.response != null && resp.status.equals(com.norratia.android.server.model.Status.ERROR_CODE_OK))
		{
			int lastPage = resp.response.last_page;
			int total = resp.response.total;
			
			if(resp.response.video_list != null) {
				for(VideoModel v : resp.response.video_list) {
					videos.add(v);
				}
			}
			
			if (listener != null) {
				listener.onPageLoaded(this, this.page, lastPage, total);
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
