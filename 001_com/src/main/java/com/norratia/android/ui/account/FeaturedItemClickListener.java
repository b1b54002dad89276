/*
 * Opens the watch screen at the tapped featured thumbnail, passing the whole featured list and
 * that position; the feed's shared click lock blocks repeat taps.
 */
package com.norratia.android.ui.account;

import android.view.View;

import com.norratia.android.ui.NorratiaActivity;

final class FeaturedItemClickListener
        implements View.OnClickListener {
    private FeedFragment2 feed;
    private int position;

    FeaturedItemClickListener(FeedFragment2 feed, int position) {
        this.feed = feed;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        if (feed.clickLocked) {
            return;
        }

        // Stays set until the feed's updateLayout() clears it.
        feed.clickLocked = true;
        VideoWatchFragment fragment =
                new VideoWatchFragment(feed.featuredVideos, true,
                        position);
        ((NorratiaActivity) feed.getActivity()).getTabFragmentManager().pushToCurrentTab(fragment);
    }
}
