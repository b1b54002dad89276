/*
 * Binds each VideoModel to a feed row showing title, author, upload time, duration, counts,
 * voice-overlay marker and thumbnail. The editable flag, fixed at construction, switches rows
 * between a public view that shows the author and an owner's view. The owner's view shows the
 * private label and an edit button that opens a VideoEditPopup wired to the privacy and fetch
 * listeners given to the constructor. The adapter reads the caller's list directly.
 */
package com.norratia.android.ui.components;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.NorratiaUtils;

import com.squareup.picasso.Picasso;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.dialog.VideoEditPopup;
import com.norratia.android.ui.tasks.PrivacyTask;
import com.norratia.android.ui.tasks.VideoFetchTask;
import com.norratia.android.ui.util.TextFormatter;

import java.util.List;
import com.norratia.android.font.FontLoader;

public final class VideoListAdapter extends ArrayAdapter<VideoModel> {
	private List<VideoModel> videos;
	/**
	 * When true, rows show the private label and edit button and hide the author line.
	 */
	private boolean editable = false;
	Context context;
	private PrivacyTask.PrivacyListener listener;
	private VideoFetchTask.VideoFetchListener menuListener;

	public VideoListAdapter(Context context, int resource, List<VideoModel> videos,
			boolean editable, PrivacyTask.PrivacyListener listener, VideoFetchTask.VideoFetchListener callback) {
		super(context, 0, videos);
		this.videos = videos;
		this.context = context;
		this.editable = editable;
		this.listener = listener;
		this.menuListener = callback;
	}

	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public VideoModel getItem(int position) {
		if (position >= 0 && position < videos.size()) {
			return videos.get(position);
		}
		else {
			return null;
		}
	}

	/**
	 * Identical to getItem: out-of-range positions give null.
	 */
	public VideoModel getVideo(int position) {
		if (position >= 0 && position < videos.size()) {
			return videos.get(position);
		}
		else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		VideoModel video = videos.get(position);
		String id = video.video_id;
		return id.hashCode();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Rows are recycled, so every optional element below is set both ways to keep state from a
		// previous video out of this row.
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_feed_video_item"), null);


		}

		// Final so the edit-button click listener can capture it.
		final VideoModel video = videos.get(position);

		TextView titleTextView = ((TextView) view.findViewById(NorratiaUtils.getResourceId("id", "title")));
		titleTextView.setText(video.title);
		Typeface regularFont = FontLoader.loadProximaNova(FontLoader.FontWeight.REGULAR);
		// Without the custom font the title keeps its layout font. Selecting the TextView is what
		// lets a marquee run, if the layout asks for one.
		if (regularFont != null) {
			titleTextView.setTypeface(regularFont);
			titleTextView.setSelected(true);
		}

		TextView author = ((TextView) view.findViewById(NorratiaUtils.getResourceId("id", "author")));
		// The author line needs a username and a non-editable list. The format resource's
		// placeholder receives the username; in every other case the text is cleared.
		if (video.user != null &&
			video.user.username != null &&
			!editable)
		{
			String format = NorratiaUtils.getString("norratiaAuthoredBy");
			String authorName = String.format(format, video.user.username);
			author.setText(authorName);
		}
		else {
			author.setText(null);
		}
		((TextView) view.findViewById(NorratiaUtils.getResourceId("id", "uploaded"))).setText(
			TextFormatter.formatUploadTime(video.upload_time)
		);

		TextView privateTextView = (TextView) view.findViewById(NorratiaUtils.getResourceId("id", "privateText"));
		// Only the owner's view ever shows the private label.
		if (editable && video.user_private) {
			privateTextView.setVisibility(View.VISIBLE);
		}
		else {
			privateTextView.setVisibility(View.GONE);
		}

		if(video.voice_overlay) {
			view.findViewById(NorratiaUtils.getResourceId("id", "voiceOverlay")).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(NorratiaUtils.getResourceId("id", "voiceOverlay")).setVisibility(View.GONE);
		}
		((TextView) view.findViewById(NorratiaUtils.getResourceId("id", "duration"))).setText(
			TextFormatter.formatDuration(video.duration)
		);

		((TextView) view.findViewById(NorratiaUtils.getResourceId("id", "views"))).setText(
			TextFormatter.formatCount(video.view_count)
		);

		((TextView) view.findViewById(NorratiaUtils.getResourceId("id", "likes"))).setText(
			TextFormatter.formatCount(video.like_count)
		);

		((TextView) view.findViewById(NorratiaUtils.getResourceId("id", "comments"))).setText(
			TextFormatter.formatCount(video.comment_count)
		);

		final ImageView editVideo = (ImageView) view.findViewById(NorratiaUtils.getResourceId("id", "editVideo"));
		View editVideoTouchBox = view.findViewById(NorratiaUtils.getResourceId("id", "editVideoTouchBox"));
		
		// The click target is the separate touch box, while the popup drops down anchored to the
		// smaller icon.
		if (editable) {
			editVideo.setVisibility(View.VISIBLE);
			editVideoTouchBox.setVisibility(View.VISIBLE);
			editVideoTouchBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					VideoEditPopup popup = new VideoEditPopup(context, video, listener, menuListener);
					popup.showAsDropDown(editVideo);
			    }
            });
		}
		else {
			// INVISIBLE still reserves space, so the width is also set to 0 to remove the gap.
			// editable never changes after construction, so the width is not restored for recycled
			// rows.
			editVideo.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams editVideoLayout = ((RelativeLayout.LayoutParams) editVideo.getLayoutParams());
			editVideoLayout.width = 0;
			editVideo.setLayoutParams(editVideoLayout);
			editVideoTouchBox.setVisibility(View.GONE);
		}

		// Tagging the request with the video id groups it with the featured adapter's loads of the
		// same video.
		ImageView thumbnail = (ImageView) view.findViewById(NorratiaUtils.getResourceId("id", "thumbnail"));
		Picasso.with(context)
				.load(video.thumbnails.regular)
				.tag(video.video_id)
				.into(thumbnail);


		return view;
	}
}
