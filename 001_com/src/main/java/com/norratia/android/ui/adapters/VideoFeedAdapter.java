/*
 * Turns a list of VideoModel entries into feed rows for a list view. getCount, getItem and getView
 * all read the same list that is handed to the base ArrayAdapter. getView reuses a recycled row
 * when one is given and sets every field on each call: title, upload time, duration and counts
 * come through UiFormatter. On the user's own feed (ownFeed), rows show the private label and an
 * edit button that opens VideoEditPopup with the two listeners; on other feeds they show the
 * author line instead. The thumbnail is loaded in the background by Picasso.
 */
package com.norratia.android.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.norratia.android.Norratia;
import com.norratia.android.font.FontLoader;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.dialog.VideoEditPopup;
import com.norratia.android.ui.status.UiFormatter;
import com.norratia.android.ui.tasks.PrivacyTask;
import com.norratia.android.ui.tasks.VideoFetchTask;

import java.util.List;
import app.util.NorratiaUtils;

public final class VideoFeedAdapter extends ArrayAdapter<VideoModel> {
  private List<VideoModel> videos;
  
  Context context;
  
  private boolean ownFeed = false;
  
  private PrivacyTask.PrivacyListener feedListener;
  
  private VideoFetchTask.VideoFetchListener actionListener;
  
  public VideoFeedAdapter(Context context, int textViewResourceId, List<VideoModel> videos, boolean ownFeed, PrivacyTask.PrivacyListener feedListener, VideoFetchTask.VideoFetchListener actionListener) {
    super(context, 0, videos);
    this.videos = videos;
    this.context = context;
    this.ownFeed = ownFeed;
    this.feedListener = feedListener;
    this.actionListener = actionListener;
  }
  
  public final int getCount() {
    return this.videos.size();
  }
  
  public final VideoModel getItem(int position) {
    return getVideo(position);
  }
  
  public final VideoModel getVideo(int position) {
    // An out-of-range position returns null instead of throwing, and getItem inherits this.
    return (position >= 0 && position < this.videos.size()) ? this.videos.get(position) : null;
  }
  
  public final long getItemId(int position) {
    // The row id is derived from the video id string, not from the position, so it stays the same
    // when the list is reordered.
    return this.videos.get(position).video_id.hashCode();
  }
  
  @Override
  public final View getView(int position, View view, ViewGroup parent) {
    View v = view;
    // A row is inflated only when no recycled view is given. A recycled view still holds the
    // previous row's values, so each field below is set in both branches.
    if (v == null) {
      LayoutInflater vi = (LayoutInflater)this.context.getSystemService("layout_inflater");
      v = vi.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_feed_video_item"), null);
    } 
    final VideoModel video = this.videos.get(position);
    TextView title = (TextView)v.findViewById(NorratiaUtils.getResourceId("id", "title"));
    title.setText(video.title);
    Typeface regTypeFace = FontLoader.loadProximaNova(FontLoader.FontWeight.REGULAR);
    // If the font cannot be loaded, the title keeps its default typeface and is not marked
    // selected.
    if (regTypeFace != null) {
      title.setTypeface(regTypeFace);
      title.setSelected(true);
    } 
    TextView author = (TextView)v.findViewById(NorratiaUtils.getResourceId("id", "author"));
    // The author line is shown only on other users' feeds and only when a username exists.
    // Otherwise the text is set to null so a recycled row does not keep an old name.
    if (video.user != null && video.user.username != null && !this.ownFeed)
      author.setText(String.format(NorratiaUtils.getString("norratiaAuthoredBy"), video.user.username)); 
    else
      author.setText(null); 
    TextView uploaded = (TextView)v.findViewById(NorratiaUtils.getResourceId("id", "uploaded"));
    uploaded.setText(UiFormatter.formatUploadTime(video.upload_time));
    TextView privateTextView = (TextView)v.findViewById(NorratiaUtils.getResourceId("id", "privateText"));
    if (this.ownFeed && video.user_private) {
      privateTextView.setVisibility(View.VISIBLE);
    } else {
      privateTextView.setVisibility(View.GONE);
    } 
    if (video.voice_overlay) {
      v.findViewById(NorratiaUtils.getResourceId("id", "voiceOverlay")).setVisibility(View.VISIBLE);
    } else {
      v.findViewById(NorratiaUtils.getResourceId("id", "voiceOverlay")).setVisibility(View.GONE);
    } 
    TextView duration = (TextView)v.findViewById(NorratiaUtils.getResourceId("id", "duration"));
    duration.setText(UiFormatter.formatDuration(video.duration));
    TextView views = (TextView)v.findViewById(NorratiaUtils.getResourceId("id", "views"));
    views.setText(UiFormatter.formatCount(video.view_count));
    TextView likes = (TextView)v.findViewById(NorratiaUtils.getResourceId("id", "likes"));
    likes.setText(UiFormatter.formatCount(video.like_count));
    TextView comments = (TextView)v.findViewById(NorratiaUtils.getResourceId("id", "comments"));
    comments.setText(UiFormatter.formatCount(video.comment_count));
    final ImageView editVideo = (ImageView)v.findViewById(NorratiaUtils.getResourceId("id", "editVideo"));
    View editVideoTouchBox = v.findViewById(NorratiaUtils.getResourceId("id", "editVideoTouchBox"));
    if (this.ownFeed) {
      editVideo.setVisibility(View.VISIBLE);
      editVideoTouchBox.setVisibility(View.VISIBLE);
      // A new listener is attached on each bind and captures this position's video, so a recycled
      // row opens the popup for the video it currently shows.
      editVideoTouchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
              VideoEditPopup videoEditPopup = new VideoEditPopup(VideoFeedAdapter.this.context, video, VideoFeedAdapter.this.feedListener, VideoFeedAdapter.this.actionListener);
              videoEditPopup.showAsDropDown(editVideo);
            }
          });
    } else {
      editVideo.setVisibility(View.INVISIBLE);
      // The icon is also set to zero width, so it takes no horizontal space while hidden.
      RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)editVideo.getLayoutParams();
      lp.width = 0;
      editVideo.setLayoutParams(lp);
      editVideoTouchBox.setVisibility(View.GONE);
    } 
    ImageView thumbnailImage = (ImageView)v.findViewById(NorratiaUtils.getResourceId("id", "thumbnail"));
    Picasso picasso = Picasso.with(this.context);
    // Each request is tagged with the video id so Picasso can act on it by tag. Loading into a
    // recycled ImageView replaces that view's earlier request.
    picasso.load(video.thumbnails.regular).tag(video.video_id).into(thumbnailImage);

    return v;
  }
}
