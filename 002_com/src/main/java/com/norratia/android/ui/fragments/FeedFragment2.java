/*
 * Shows a pull-to-refresh list of a game's recent videos, with a horizontally snapping strip of
 * featured videos as the list header. The shared featuredVideos and recentVideos lists are handed
 * both to the adapters and to the VideoFeedTask requests, and onPageLoaded tells the two feeds
 * apart by task.sort. Recent pages are requested as the list is scrolled to its bottom, guarded by
 * loadingRecent and reachedEnd. Featured pages are requested one after another until the feed is
 * exhausted. Taps push a WatchFragment, and onRefresh clears both lists and repeats the whole
 * setup and load sequence.
 */
package com.norratia.android.ui.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.Status;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.components.VideoFeaturedAdapter;
import com.norratia.android.ui.components.VideoListAdapter;
import com.norratia.android.ui.tasks.VideoFeedTask;
import com.norratia.android.ui.tasks.VideoFeedTask.VideoFeedListener;
import com.norratia.android.ui.tasks.VideoFeedTask.VideoFeedType;
import com.norratia.android.ui.util.ListStateListener;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.util.TextFormatter;
import com.norratia.android.ui.views.PullToRefreshListView;
import com.norratia.android.ui.views.SnappingHorizontalScrollView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.sdk.common.ui.BaseFragment;
import app.util.NorratiaUtils;
import com.norratia.android.font.FontLoader;

/**
 *  Loads and displays the featured and recent videos of the game.
 *  
 */
public final class FeedFragment2 extends BaseFragment implements
	VideoFeedListener, ListStateListener,
	PullToRefreshListView.PullToRefreshListener,
	SnappingHorizontalScrollView.OnVisibleItemPositionChangedListener
{
	PullToRefreshListView listView;
	private View featuredView;
	private FrameLayout featuredContainer;
	private SnappingHorizontalScrollView featuredScrollView;

	private VideoFeaturedAdapter featuredAdapter;
	VideoListAdapter recentAdapter;
	/**
	 * The same list instances are held by the adapters and the feed tasks, so they are cleared in
	 * place (as onRefresh does) rather than reassigned, which would leave the adapters showing the
	 * old lists.
	 */
	List<VideoModel> featuredVideos = new ArrayList<VideoModel>();
	List<VideoModel> recentVideos = new ArrayList<VideoModel>();

	VideoFeedTask recentFeedTask;
	private VideoFeedTask featuredFeedTask;

	private Set<Integer> pending = new HashSet<Integer>();
	/**
	 * True while a recent-page request is outstanding; it stops onScroll, which fires repeatedly
	 * at the bottom of the list, from starting a request on every event.
	 */
	boolean loadingRecent = false;
	/**
	 * Once set, by reaching the last page or by a failure, no further scroll loads start until
	 * onRefresh resets it.
	 */
	boolean reachedEnd = false;

	private FrameLayout loadingFooter;
	private TextView errorFooter;
	// Page numbers to request next; the server counts pages from 0 to last_page.
	int nextPage = 0;
	private int featuredPage = 0;

	/**
	 * Set when a video is opened and cleared in updateLayout, so rapid taps open only one
	 * WatchFragment.
	 */
	private boolean navigating = false;

	@Override
	public final View onCreateView(final LayoutInflater inflater,
		final ViewGroup container, final Bundle savedInstanceState)
	{
		// attachToRoot is false because the returned view is attached by the fragment machinery;
		// the featured header below has no parent because addHeaderView places it.
		View v = inflater.inflate(
			NorratiaUtils.getResourceId("layout", "z_norratia_fragment_list"),
			container, false);
		listView = (PullToRefreshListView) v.findViewById(NorratiaUtils
			.getResourceId("id", "list"));

		featuredView = inflater.inflate(NorratiaUtils.getResourceId("layout",
			"z_norratia_feed_featured"), null, false);

		featuredContainer = (FrameLayout) featuredView.findViewById(NorratiaUtils
			.getResourceId("id", "featuredVideosContainer"));
		featuredScrollView = (SnappingHorizontalScrollView) featuredView
			.findViewById(NorratiaUtils.getResourceId("id", "featuredScrollView"));

		// setupList adds the header and footer before calling setAdapter, which older Android list
		// views require. loadFeeds runs last because its callbacks notify adapters created by the
		// setup calls.
		setupList();
		setupFeatured();
		setupTypefaces();
		loadFeeds();

		return v;
	}

	@Override
	public final void onDestroyView()
	{
		super.onDestroyView();
		// Pending tasks are cancelled so their callbacks do not update views that no longer exist.
		if (featuredFeedTask != null)
		{
			featuredFeedTask.cancel(true);
		}
		if (recentFeedTask != null)
		{
			recentFeedTask.cancel(true);
		}
	}

	private void setupList()
	{
		listView.addHeaderView(featuredView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(final AdapterView<?> parent,
				final View view, final int position, final long id)
			{
				if (navigating)
				{
					return;
				}

				// List positions include header rows, so the header count is subtracted; with one
				// header, tapping position 1 gives recent video 0. If getVideo returns null,
				// nothing opens.
				VideoModel video = recentAdapter.getVideo(position
					- listView.getHeaderViewsCount());
				if (video != null)
				{
					navigating = true;
					List<VideoModel> v = new ArrayList<VideoModel>();
					v.add(video);

					// A recent tap passes a one-element list at index 0, while a featured tap
					// passes the whole featured list and the tapped position.
					WatchFragment watchFragment = new WatchFragment(v, false, 0);
					((NorratiaActivity) getActivity()).getTabFragmentManager().pushToCurrentTab(
						watchFragment);
				}
			}
		});

		listFooterSetup();

		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(final AbsListView view,
				final int scrollState)
			{

			}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem,
				final int visibleItemCount, final int totalItemCount)
			{
				// This fires when the last visible row is the last row, header and footer
				// included. For example, with 1 header, 10 videos and 1 footer (total 12),
				// firstVisibleItem 5 plus 7 visible rows equals 12, so page nextPage is requested.
				if (!loadingRecent
					&& firstVisibleItem + visibleItemCount == totalItemCount
					&& !reachedEnd)
				{
					loadingRecent = true;
					// Any older recent task is cancelled before its field is replaced, so only one
					// recent request stays live.
					if (recentFeedTask != null)
					{
						recentFeedTask.cancel(true);
					}
					recentFeedTask = new VideoFeedTask(recentVideos, FeedFragment2.this,
						VideoFeedType.GAME, null,
						com.norratia.android.server.request.VideoFeedType.RECENT, nextPage);
					recentFeedTask.execute();
				}
			}
		});

		listView.setPullToRefreshListener(this);
		// Refresh stays disabled until the first recent page arrives; onPageLoaded and onFailure
		// re-enable it.
		listView.setRefreshable(false);
		listView.setMaxPullDistance(NorratiaUtils
			.getDimenPixelSize("norratiaRefreshMaxOverscroll"));
	}

	private void listFooterSetup()
	{
		// The progress footer signals that more rows are coming; it is removed once the end is
		// reached or a request fails.
		loadingFooter = new FrameLayout(getActivity());
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
			AbsListView.LayoutParams.MATCH_PARENT,
			AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		loadingFooter.setLayoutParams(params);
		loadingFooter.setPadding(0, NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"),
			0, NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"));
		TabBuilder.showProgress(loadingFooter);
		listView.addFooterView(loadingFooter);

		recentAdapter = new VideoListAdapter(getActivity(), 0, recentVideos, false, null, null);
		listView.setAdapter(recentAdapter);
	}

	private void setupFeatured()
	{
		// The current-video details stay hidden until a featured page brings at least one video.
		featuredView.findViewById(
			NorratiaUtils.getResourceId("id", "currentFeaturedCounts")).setVisibility(
			View.INVISIBLE);

		featuredScrollView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
				final int position, final long id)
			{
				if (navigating)
				{
					return;
				}

				navigating = true;

				WatchFragment watchFragment = new WatchFragment(featuredVideos, true,
					position);
				((NorratiaActivity) getActivity()).getTabFragmentManager().pushToCurrentTab(watchFragment);
			}
		});

		featuredAdapter = new VideoFeaturedAdapter(getActivity(), 0, featuredVideos);
		featuredScrollView.setAdapter(featuredAdapter);
		// As the strip snaps, onFirstVisibleItemPositionChanged refreshes the title, author and
		// counts below it.
		featuredScrollView.setOnVisibleItemIndexChangedListener(this);
	}

	private void setupTypefaces()
	{
		Typeface regular = FontLoader.loadProximaNova(FontLoader.FontWeight.REGULAR);

		// If the font cannot be loaded, the views keep their default typeface.
		if (regular != null)
		{
			((TextView) featuredView.findViewById(NorratiaUtils.getResourceId("id",
				"featuredVideosText"))).setTypeface(regular);
			((TextView) featuredView.findViewById(NorratiaUtils.getResourceId("id",
				"featuredVideosCount"))).setTypeface(regular);
			((TextView) featuredView.findViewById(NorratiaUtils.getResourceId("id",
				"currentFeaturedTitle"))).setTypeface(regular);
		}
	}

	private void loadFeeds()
	{
		// The spinner covering the featured area is hidden in the FEATURED branch of onPageLoaded.
		TabBuilder.showProgress(featuredContainer);
		if (featuredFeedTask != null)
		{
			featuredFeedTask.cancel(true);
		}
		// Both page numbers reset to 0 so each feed restarts from its first page.
		featuredPage = 0;
		featuredFeedTask = new VideoFeedTask(featuredVideos, this, VideoFeedType.GAME,
			null, com.norratia.android.server.request.VideoFeedType.FEATURED, featuredPage);
		featuredFeedTask.execute();

		// This is set before the first request so that the scroll callback from the initial layout
		// does not start a duplicate request for page 0.
		loadingRecent = true;
		if (recentFeedTask != null)
		{
			recentFeedTask.cancel(true);
		}
		nextPage = 0;
		recentFeedTask = new VideoFeedTask(recentVideos, this, VideoFeedType.GAME, null,
			com.norratia.android.server.request.VideoFeedType.RECENT, nextPage);
		recentFeedTask.execute();
	}

	@Override
	public void onPageLoaded(final VideoFeedTask task, final int page, final int lastPage,
		final int totalVideos)
	{
		switch (task.sort)
		{
		case RECENT:
			// For example, with totalVideos 25 in pages of 10, page 2 with lastPage 2 marks the
			// end. Otherwise nextPage becomes page + 1, so page 0 leads to a request for page 1 on
			// the next scroll to the bottom.
			recentAdapter.notifyDataSetChanged();
			listView.setRefreshable(true);
			loadingRecent = false;
			// End is reached when this was the last page or the list already holds the reported
			// total; the footer is then removed so no more scroll loads trigger.
			if (recentVideos.size() >= totalVideos || page >= lastPage)
			{
				reachedEnd = true;
				listView.removeFooterView(loadingFooter);
			}
			nextPage = page + 1;
			break;
		case FEATURED:
			TabBuilder.hideProgress(featuredContainer);
			((TextView) featuredView.findViewById(NorratiaUtils.getResourceId("id",
				"featuredVideosCount"))).setText(NorratiaUtils.getQuantityString(
				"norratiaFeaturedVideosCount", featuredVideos.size(),
				featuredVideos.size()));

			if (featuredVideos.size() > 0)
			{
				featuredView.findViewById(
					NorratiaUtils.getResourceId("id", "currentFeaturedCounts"))
					.setVisibility(View.VISIBLE);
			}
			featuredAdapter.notifyDataSetChanged();

			// Keep requesting featured pages while more videos remain
			if (featuredVideos.size() < totalVideos
				&& page < lastPage)
			{
				// For example, with totalVideos 25 and lastPage 2, after page 0 the list holds 10
				// videos, so page 1 is requested, and then page 2. The chain stops when either
				// limit is met.
				featuredPage = page + 1;
				if (featuredFeedTask != null)
				{
					featuredFeedTask.cancel(true);
				}
				featuredFeedTask = new VideoFeedTask(featuredVideos, this,
					VideoFeedType.GAME, null,
					com.norratia.android.server.request.VideoFeedType.FEATURED, featuredPage);
				featuredFeedTask.execute();
			}
			break;
		}
	}

	@Override
	public void onFailure(final int page, final Status status)
	{
		// The callback carries no task, so a failure of either feed is handled the same way: both
		// feeds stop and an error message replaces the list contents.
		Norratia.Logger
			.verbose("Something went wrong when trying to fetch feed page.");
		if (status != null)
		{
			Norratia.Logger.verbose("  code: " + status.status_code);
			Norratia.Logger.verbose("  reason: " + status.status_reason);
		}
		reachedEnd = true;
		listView.removeFooterView(loadingFooter);
		// Removing any earlier error footer before adding a new one keeps at most one error
		// message in the list.
		listView.removeFooterView(errorFooter);
		listView.removeHeaderView(featuredView);

		// Enabling refresh lets the user pull the list to retry after the error.
		listView.setRefreshable(true);

		errorFooter = new TextView(getActivity());
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
			AbsListView.LayoutParams.MATCH_PARENT,
			AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		errorFooter.setLayoutParams(params);
		errorFooter.setPadding(NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"),
			NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"), NorratiaUtils
				.getDimenPixelSize("norratiaWatchPadding"), NorratiaUtils
				.getDimenPixelSize("norratiaWatchPadding"));
		errorFooter.setGravity(Gravity.CENTER);
		errorFooter.setText(NorratiaUtils.getString("norratiaErrorRetrievingFeed"));
		errorFooter.setTextColor(Color.BLACK);
		listView.addFooterView(errorFooter);
	}

	/**
	 * Called when list is refreshed. Deletes old videos and entries, then reloads
	 *  entries and videos from the beginning.
	 * 
	 * @param list The PullToRefreshListView that this fragment owns.
	 */
	@Override
	public final void onRefresh(final PullToRefreshListView list)
	{
		// Refresh stays off until the reloaded recent page calls onPageLoaded.
		listView.setRefreshable(false);
		featuredVideos.clear();
		recentVideos.clear();
		recentAdapter.notifyDataSetChanged();
		reachedEnd = false;
		// The header and both footers are removed because setupList and listFooterSetup add them
		// again, along with a new adapter and loading footer; without the removal they would
		// appear twice.
		listView.removeHeaderView(featuredView);
		listView.removeFooterView(loadingFooter);
		listView.removeFooterView(errorFooter);

		setupList();
		setupFeatured();
		setupTypefaces();
		loadFeeds();
	}

	@Override
	public final void updateLayout()
	{
		// Clearing the flag lets taps open a video again, and the adapters redraw from the current
		// list contents.
		navigating = false;

		recentAdapter.notifyDataSetChanged();
		featuredAdapter.notifyDataSetChanged();
	}

	/**
	 * Updates the text views to display info about the current video.
	 * 
	 * @param i The index of the video.
	 */
	@Override
	public final void onFirstVisibleItemPositionChanged(final int i)
	{
		// The bounds check skips indexes outside the featured list, such as -1 or a stale index
		// after onRefresh has cleared it.
		if (i >= 0 && i < featuredVideos.size())
		{
			VideoModel video = featuredVideos.get(i);
			((TextView) featuredView.findViewById(NorratiaUtils.getResourceId("id",
				"currentFeaturedTitle"))).setText(video.title);

			// A missing author clears the field so that the previous video's name does not remain.
			if (video.user != null && video.user.username != null)
			{
				((TextView) featuredView.findViewById(NorratiaUtils.getResourceId("id",
					"currentFeaturedAuthor"))).setText(video.user.username);
			}
			else
			{
				((TextView) featuredView.findViewById(NorratiaUtils.getResourceId("id",
					"currentFeaturedAuthor"))).setText(null);
			}
			((TextView) featuredView.findViewById(NorratiaUtils.getResourceId("id",
				"views"))).setText(TextFormatter.formatCount(video.view_count));
			((TextView) featuredView.findViewById(NorratiaUtils.getResourceId("id",
				"likes"))).setText(TextFormatter.formatCount(video.like_count));
			((TextView) featuredView.findViewById(NorratiaUtils.getResourceId("id",
				"comments"))).setText(TextFormatter.formatCount(video.comment_count));
		}
	}

	@Override
	public final void onLastVisibleItemPositionChanged(final int position)
	{

	}
}
