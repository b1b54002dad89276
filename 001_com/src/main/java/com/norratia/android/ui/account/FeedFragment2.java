/*
 * Shows a video feed as a pull-to-refresh list whose header is a snapping strip of featured
 * thumbnails and whose rows are recent videos. Both feeds are fetched page by page through
 * VideoFeedTask, which calls back into onPageLoaded or onFailure. Featured pages are chained
 * automatically, while recent pages are requested as the list is scrolled to its end. A tap on
 * either feed sets clickLocked and pushes a VideoWatchFragment onto the current tab, and
 * updateLayout() clears the lock. Pull to refresh resets all paging state and repeats the setup
 * and first load.
 */
package com.norratia.android.ui.account;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.norratia.android.Norratia;
import com.norratia.android.font.FontLoader;
import com.norratia.android.server.request.VideoFeedType;
import com.norratia.android.server.model.Status;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.adapters.VideoFeedAdapter;
import com.norratia.android.ui.util.ListStateListener;
import com.norratia.android.ui.status.TabBuilder;
import com.norratia.android.ui.status.UiFormatter;
import com.norratia.android.ui.tasks.VideoFeedTask;
import com.norratia.android.ui.views.PullToRefreshListView;
import com.norratia.android.ui.views.SnappingHorizontalScrollView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import app.util.NorratiaUtils;

public final class FeedFragment2 extends Fragment implements
        VideoFeedTask.VideoFeedListener, ListStateListener, PullToRefreshListView.PullToRefreshListener,
        SnappingHorizontalScrollView.OnFirstItemChangeListener {
    /**
     * Holds featuredHeader as its header, recent videos as rows, and footerLoading or errorFooter
     * as footer; the positions it reports include the header.
     */
    PullToRefreshListView feedList;
    /**
     * Handed to every featured VideoFeedTask; onPageLoaded builds thumbnails from it and
     * FeaturedItemClickListener passes it whole to the watch screen.
     */
    List<VideoModel> featuredVideos = new ArrayList<>();
    /**
     * Backs the adapter and is handed to every recent VideoFeedTask; after a recent page loads
     * only notifyDataSetChanged() is called, so the rows come straight from this list.
     */
    List<VideoModel> recentVideos = new ArrayList<>();
    VideoFeedAdapter adapter;
    // True while a page of recent videos is being fetched.
    boolean loadingRecent = false;
    /**
     * At most one recent task is kept, because each new one cancels the previous one first.
     */
    VideoFeedTask recentTask;
    // Highest page of recent videos loaded so far.
    int recentPage = -1;
    // True once the last page was loaded or fetching failed.
    boolean endReached = false;
    private FrameLayout featuredContainer;
    private TextView errorFooter;
    private View featuredHeader;
    /**
     * Loading row shown while more recent pages may follow; removed once the last page arrives or
     * a fetch fails.
     */
    private FrameLayout footerLoading;
    private VideoFeedTask featuredTask;
    private LinearLayout featuredVideosLayout;
    private SnappingHorizontalScrollView featuredScroll;
    // Highest page of featured videos loaded so far.
    private int featuredPage = -1;
    /**
     * Set by either kind of tap and cleared only by updateLayout(), so while it is set no further
     * watch screen opens.
     */
    boolean clickLocked = false;

    public FeedFragment2() {
        new HashSet<Long>();
    }

    // Inflates the feed layout with its featured header and starts loading both feeds.
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,

            final Bundle savedInstanceState) {
        View rootView =
                inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_list"),
                        container, false);
        feedList =
                (PullToRefreshListView) rootView.findViewById(NorratiaUtils.getResourceId("id",
                        "list"));
        featuredHeader =
                inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_feed_featured"),
                        null, false);
        featuredContainer =
                (FrameLayout) featuredHeader.findViewById(NorratiaUtils.getResourceId("id",
                        "featuredVideosContainer"));
        featuredScroll =
                (SnappingHorizontalScrollView) featuredHeader.findViewById(NorratiaUtils
                        .getResourceId("id", "featuredScrollView"));
        featuredVideosLayout =
                (LinearLayout) featuredHeader.findViewById(NorratiaUtils.getResourceId("id",
                        "featuredVideos"));
        // Order matters: setupList attaches featuredHeader and the adapter before loadFeed can
        // deliver pages into them, and the next two calls need the header views found above.
        setupList();
        setupFeatured();
        setupTypefaces();
        loadFeed();
        return rootView;
    }

    // Cancels any running feed requests when the view is torn down.
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (featuredTask != null) {
            featuredTask.cancel(true);
        }
        if (recentTask != null) {
            recentTask.cancel(true);
        }
    }

    /**
     * Adds the header, loading footer, adapter and listeners; onRefresh runs it again after
     * removing the header and footers.
     */
    private void setupList() {
        feedList.addHeaderView(featuredHeader);
        feedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(final AdapterView<?> parent, final View itemView,
                    final int index, final long id) {
                // clickLocked stops a second tap from opening another watch screen before updateLayout
                // clears it.
                if (clickLocked) {
                    return;
                }
                // List positions count the header rows, so they are subtracted: with one header,
                // position 3 maps to video 2.
                VideoModel selected =
                        adapter.getVideo(index - feedList.getHeaderViewsCount());
                if (selected != null) {
                    clickLocked = true;
                    ArrayList<VideoModel> videos = new ArrayList<>();
                    videos.add(selected);
                    // Only the tapped video is passed, with false and position 0, unlike the
                    // featured strip, which passes its whole list.
                    VideoWatchFragment fragment = new VideoWatchFragment(videos, false, 0);
                    ((NorratiaActivity) getActivity()).getTabFragmentManager().pushToCurrentTab(fragment);
                }
            }
        });
        footerLoading = new FrameLayout(getActivity());
        footerLoading
                .setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        footerLoading.setPadding(0, NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"),
                0, NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"));
        TabBuilder.showLoadingOverlay(footerLoading);
        feedList.addFooterView(footerLoading);
        adapter = new VideoFeedAdapter(getActivity(), 0, recentVideos, false, null, null);
        feedList.setAdapter(adapter);
        feedList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public final void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            public final void onScroll(final AbsListView view, final int firstVisibleItem,
                    final int visibleItemCount,
                    final int totalItemCount) {
                // Fetch the next page of recent videos once the bottom of the list is visible.
                if (!loadingRecent && firstVisibleItem + visibleItemCount == totalItemCount
                        && !endReached) {
                    // totalItemCount includes header and footer, so the test holds once the last
                    // row is on screen, e.g. first 4 plus 6 visible equals a total of 10;
                    // loadingRecent stays true until onPageLoaded, so further scroll events do not
                    // request the same page again.
                    loadingRecent = true;
                    if (recentTask != null) {
                        recentTask.cancel(true);
                    }
                    // Asks for the page after the highest one loaded: with recentPage 2 this
                    // fetches page 3.
                    recentTask =
                            new VideoFeedTask(recentVideos, FeedFragment2.this,
                                    VideoFeedTask.VideoFeedType.GAME, null,
                                    VideoFeedType.RECENT, recentPage + 1);
                    recentTask.execute();
                }
            }
        });
        feedList.setPullToRefreshListener(this);
        // Pull to refresh stays off until a recent page or a failure arrives and calls
        // setRefreshable(true).
        feedList.setRefreshable(false);
        feedList.setMaxPullDistance(NorratiaUtils.getDimenPixelSize("norratiaRefreshMaxOverscroll"));
    }

    private void setupFeatured() {
        // Each snap step is one thumbnail plus the gap: a 120 px thumbnail with 8 px padding snaps
        // every 128 px.
        final int interval =
                NorratiaUtils.getDimenPixelSize("norratiaWatchFeaturedThumbnailWidth")
                        + NorratiaUtils.getDimenPixelSize("norratiaWatchPadding");
        // The current item's counts stay hidden until a featured page with at least one video
        // arrives.
        featuredHeader.findViewById(NorratiaUtils.getResourceId("id", "currentFeaturedCounts"))
                .setVisibility(View.INVISIBLE);
        featuredScroll.setInterval(interval);
        featuredScroll.setOnFirstItemChangeListener(this);
    }

    private void setupTypefaces() {
        Typeface font = FontLoader.loadProximaNova(FontLoader.FontWeight.REGULAR);
        if (font != null) {
            ((TextView) featuredHeader.findViewById(NorratiaUtils.getResourceId("id",
                    "featuredVideosText"))).setTypeface(font);
            ((TextView) featuredHeader.findViewById(NorratiaUtils.getResourceId("id",
                    "featuredVideosCount"))).setTypeface(font);
            ((TextView) featuredHeader.findViewById(NorratiaUtils.getResourceId("id",
                    "currentFeaturedTitle"))).setTypeface(font);
        }
    }

    /**
     * Starts page 0 of both feeds, cancelling any task still running for either one.
     */
    private void loadFeed() {
        TabBuilder.showLoadingOverlay(featuredContainer);
        if (featuredTask != null) {
            featuredTask.cancel(true);
        }
        featuredTask =
                new VideoFeedTask(featuredVideos, FeedFragment2.this,
                        VideoFeedTask.VideoFeedType.GAME, null, VideoFeedType.FEATURED, 0);
        featuredTask.execute();
        // Set before the request so the scroll listener, which would also ask for page 0 while
        // recentPage is still -1, waits for this page.
        loadingRecent = true;
        if (recentTask != null) {
            recentTask.cancel(true);
        }
        recentTask =
                new VideoFeedTask(recentVideos, FeedFragment2.this,
                        VideoFeedTask.VideoFeedType.GAME, null, VideoFeedType.RECENT, 0);
        recentTask.execute();
    }

    /**
     * Called back by VideoFeedTask for either feed; task.sort says which one, pages count from 0,
     * and paging stops once page equals pages.
     */
    public final void onPageLoaded(final VideoFeedTask task, final int page, final int pages,
            final int count) {
        switch (task.sort) {
            case FEATURED:
                TabBuilder.hideLoadingOverlay(featuredContainer);
                ((TextView) featuredHeader.findViewById(NorratiaUtils.getResourceId("id",
                        "featuredVideosCount")))
                        .setText(NorratiaUtils.getQuantityString("norratiaFeaturedVideosCount",
                                featuredVideos.size(), featuredVideos.size()));

                if (featuredVideos.size() > 0) {
                    featuredHeader.findViewById(
                            NorratiaUtils.getResourceId("id", "currentFeaturedCounts"))
                            .setVisibility(View.VISIBLE);
                }
                // Thumbnails are looked up by their video_id tag, so a video already in the strip
                // is skipped; index still counts every video, so a new view goes in at its list
                // position and its click listener gets that same position.
                int index = 0;
                for (VideoModel video : featuredVideos) {
                    ImageView imageView =
                            (ImageView) featuredVideosLayout.findViewWithTag(video.video_id);
                    if (imageView == null) {
                        LayoutInflater inflater =
                                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        imageView =
                                (ImageView) inflater.inflate(
                                        NorratiaUtils.getResourceId("layout",
                                                "z_norratia_feed_featured_item"),
                                        featuredVideosLayout, false);
                        imageView.setTag(video.video_id);
                        imageView.setOnClickListener(new FeaturedItemClickListener(FeedFragment2.this, index));
                        Picasso.with(getActivity()).load(video.thumbnails.regular)
                                .tag(video.video_id).into(imageView);

                        featuredVideosLayout.addView(imageView, index);
                    }
                    index++;
                }
                // max keeps the highest page even if an earlier page reports later.
                featuredPage = Math.max(featuredPage, page);
                // The first page also fills the title and counts for the first thumbnail.
                if (page == 0) {
                    onFirstItemChanged(0);
                }
                // Featured pages are chained without user action: with pages equal to 2, pages 0,
                // 1 and 2 are fetched one after another, and page 2 ends the chain.
                if (page < pages) {
                    if (featuredTask != null) {
                        featuredTask.cancel(true);
                    }
                    featuredTask =
                            new VideoFeedTask(featuredVideos, FeedFragment2.this,
                                    VideoFeedTask.VideoFeedType.GAME,
                                    null, VideoFeedType.FEATURED, featuredPage + 1);
                    featuredTask.execute();
                }
                break;

            case RECENT:
                adapter.notifyDataSetChanged();
                feedList.setRefreshable(true);
                loadingRecent = false;
                recentPage = Math.max(recentPage, page);
                // The footer is removed here, and endReached stops the scroll listener from asking
                // again.
                if (page == pages) {
                    endReached = true;
                    feedList.removeFooterView(footerLoading);
                }
                break;

            default:
                break;
        }
    }

    /**
     * A failed page of either feed ends recent paging and replaces the header and loading footer
     * with an error footer; enabling refresh lets a pull retry everything.
     */
    public final void onFailure(final int page, final Status status) {
        Norratia.Logger.verbose("Something went wrong when trying to fetch feed page " + page + ".");
        if (status != null) {
            Norratia.Logger.verbose("  code: " + status.status_code);
            Norratia.Logger.verbose("  reason: " + status.status_reason);
        }
        endReached = true;
        feedList.removeFooterView(footerLoading);
        // The previous error footer is removed first so repeated failures do not stack several
        // messages.
        feedList.removeFooterView(errorFooter);
        feedList.removeHeaderView(featuredHeader);
        feedList.setRefreshable(true);
        errorFooter = new TextView(getActivity());
        errorFooter
                .setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        errorFooter.setPadding(NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"),
                NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"), NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"),
                NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"));
        errorFooter.setGravity(Gravity.CENTER);
        errorFooter.setText(NorratiaUtils.getString("norratiaErrorRetrievingFeed"));
        errorFooter.setTextColor(Color.BLACK);
        feedList.addFooterView(errorFooter);
    }

    /**
     * Called by the snapping strip when another thumbnail becomes first, and by onPageLoaded for
     * page 0; indexes outside featuredVideos are ignored, as is any index while the list is empty
     * after a refresh.
     */
    public final void onFirstItemChanged(final int index) {
        if (index >= 0 && index < featuredVideos.size()) {
            VideoModel displayed = featuredVideos.get(index);
            ((TextView) featuredHeader.findViewById(NorratiaUtils.getResourceId("id",
                    "currentFeaturedTitle"))).setText(displayed.title);
            // A missing user or name clears the author, so the previous video's name is not left
            // showing.
            if (displayed.user != null && displayed.user.username != null) {
                ((TextView) featuredHeader.findViewById(NorratiaUtils.getResourceId("id",
                        "currentFeaturedAuthor"))).setText(displayed.user.username);
            } else {
                ((TextView) featuredHeader.findViewById(NorratiaUtils.getResourceId("id",
                        "currentFeaturedAuthor"))).setText(null);
            }
            ((TextView) featuredHeader.findViewById(NorratiaUtils.getResourceId("id", "views")))
                    .setText(UiFormatter.formatCount(displayed.view_count));
            ((TextView) featuredHeader.findViewById(NorratiaUtils.getResourceId("id", "likes")))
                    .setText(UiFormatter.formatCount(displayed.like_count));
            ((TextView) featuredHeader.findViewById(NorratiaUtils.getResourceId("id", "comments")))
                    .setText(UiFormatter.formatCount(displayed.comment_count));
        }
    }

    /**
     * Clears both lists and the strip, resets paging to -1 so counting starts again from page 0,
     * and rebuilds the list the same way onCreateView does.
     */
    public final void onRefresh(final PullToRefreshListView source) {
        feedList.setRefreshable(false);
        featuredVideos.clear();
        recentVideos.clear();
        featuredVideosLayout.removeAllViews();
        adapter.notifyDataSetChanged();
        endReached = false;
        recentPage = -1;
        featuredPage = -1;
        // Header and footers are removed before setupList adds them again, so they are not added
        // twice.
        feedList.removeHeaderView(featuredHeader);
        feedList.removeFooterView(footerLoading);
        feedList.removeFooterView(errorFooter);
        setupList();
        setupFeatured();
        setupTypefaces();
        loadFeed();
    }

    /**
     * Clears the tap lock taken by either tap handler and redraws the recent rows.
     */
    public final void updateLayout() {
        clickLocked = false;
        adapter.notifyDataSetChanged();
    }
}
