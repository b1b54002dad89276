/*
 * Adapts a caller-supplied list of VideoModel to featured thumbnails, where each inflated item is
 * the ImageView itself. Picasso loads each video's regular thumbnail into it at a fixed size and
 * tags the request with the video id. The adapter reads the caller's list directly rather than a
 * copy of its own, so changes to that list appear once the adapter is notified.
 */
package com.norratia.android.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import app.util.NorratiaUtils;

import com.squareup.picasso.Picasso;
import com.norratia.android.server.model.sdk.VideoModel;

import java.util.List;

public final class VideoFeaturedAdapter extends ArrayAdapter<VideoModel> {
    private List<VideoModel> videos;
    private Context context;

    public VideoFeaturedAdapter(Context context, int resource, List<VideoModel> videos) {
        // The resource argument is ignored and 0 is passed on, because getView inflates its own
        // layout.
        super(context, 0, videos);
        this.videos = videos;
        this.context = context;
    }

    @Override
    public final int getCount() {
        return videos.size();
    }

    @Override
    public final VideoModel getItem(int position) {
        // Out-of-range positions give null here, whereas getItemId and getView index the list
        // directly.
        if(position>=0 && position < videos.size()) {
            return videos.get(position);
        }
        else
            return null;
    }

    @Override
    public final long getItemId(int position) {
        VideoModel video = videos.get(position);
        String id = video.video_id;
        // String.hashCode depends only on the characters, so the id stays the same across reloads
        // while video_id is unchanged.
        return id.hashCode();
    }

	@Override
    public final View getView(int position, View view, ViewGroup parent) {
        // A recycled view is reused as is; only a new row is inflated.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_feed_featured_item"), null);
        }
        VideoModel video = videos.get(position);
		int thumbnailWidth = NorratiaUtils.getDimenPixelSize("norratiaWatchFeaturedThumbnailWidth");
		int thumbnailHeight = NorratiaUtils.getDimenPixelSize("norratiaWatchFeaturedThumbnailHeight");
        // Size is reapplied on every bind from the two dimension resources, overriding whatever
        // the layout declares.
        view.setLayoutParams(new ViewGroup.LayoutParams(thumbnailWidth, thumbnailHeight));

        // The inflated item itself is the thumbnail image
        Picasso.with(context)
                .load(video.thumbnails.regular)
                .tag(video.video_id)
                .into((ImageView) view);


        return view;
    }
}
