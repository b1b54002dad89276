/*
 * Plays either one video or a playlist from a list of video models on a surface view. Under the
 * video sits a pull-to-refresh list: a header with counts, like and follow controls and a comment
 * box, then paged comments. onCreateView builds these views and starts the first comment load.
 * onStart creates a MediaPlayer, wraps it in a StreamingPlayerControl and prepares the current
 * video's mp4 URL, and onStop releases it again. Playback starts only after PlaybackHandler has
 * seen both the prepared message and the surface-created message. Comment, like, follow and
 * view-count tasks call back into this fragment, which updates the shared comments list and the
 * current VideoModel's counters and then redraws the header.
 */
package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.AnalyticsManager;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.server.model.Status;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.social.SocialService;
import com.norratia.android.social.SocialServiceRegistry;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.components.CommentAdapter;
import com.norratia.android.ui.adapters.StreamingPlayerControl;
import com.norratia.android.ui.tasks.CommentDeleteTask;
import com.norratia.android.ui.tasks.CommentFeedTask;
import com.norratia.android.ui.tasks.CommentsLoadHost;
import com.norratia.android.ui.tasks.FollowToggleTask;
import com.norratia.android.ui.tasks.LikeToggleTask;
import com.norratia.android.ui.tasks.ViewCountTask;
import com.norratia.android.ui.dialog.AlertMessageDialog;
import com.norratia.android.ui.dialog.SignInDialog;
import com.norratia.android.ui.player.PlayerFragment;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.views.AspectRatioSurfaceView;
import com.norratia.android.ui.views.FollowUnfollowButton;
import com.norratia.android.ui.views.LikeUnlikeButton;
import com.norratia.android.ui.views.PullToRefreshListView;
import app.util.NorratiaUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import com.norratia.android.font.FontLoader;

/**
 * One object serves as listener for the media player, the surface holder, every task it starts and
 * the pull-to-refresh list, so all of these callbacks act on the same fields.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WatchFragment extends PlayerFragment implements
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback,
		CommentsLoadHost.CommentsLoadListener, ViewCountTask.ViewCountListener,
		CommentFeedTask.CommentFeedListener, CommentDeleteTask.CommentDeleteListener,
		FollowToggleTask.FollowToggleListener, LikeToggleTask.LikeToggleListener,
		PullToRefreshListView.PullToRefreshListener {

	/**
	 * Starts with an empty list, which makes onCreateView show the no-video dialog and onStart
	 * skip creating a player.
	 */
	public WatchFragment() {
		videos = new ArrayList<VideoModel>();
		playlist = false;
		currentIndex = 0;
	}

	/**
	 * Keeps the caller's list by reference, so later changes to view, comment and follower counts
	 * are made on these same VideoModel objects. The index only matters when playlist is true;
	 * otherwise onCreateView resets it to 0.
	 */
	public WatchFragment(List<VideoModel> videos, boolean playlist, int index) {
		this.videos = videos;
		this.playlist = playlist;
		this.currentIndex = index;
	}

	public List<VideoModel> videos;
	
	private boolean playlist = false;

	/**
	 * The pager page that was current when the view was created, or -1 before that.
	 * tryStartPlayback pauses the video if the pager has since moved to another page.
	 */
	private int savedPagerPosition = -1;
	
	/**
	 * for playlist
	 */
	public int currentIndex = 0;

	private AspectRatioSurfaceView videoSurface;

    private RelativeLayout headerView;

	private FrameLayout footerView;
	
	private TextView errorFooter;

	private CommentAdapter commentAdapter;

	/**
	 * Shared by the adapter and each CommentFeedTask, which fills the list directly.
	 */
	private List<CommentModel> comments = new ArrayList<CommentModel>();

	/**
	 * True from the start of a load until onPageLoaded or onError, and it blocks scroll-triggered
	 * loads meanwhile.
	 */
	private boolean loadingComments = false;

	/**
	 * Set once the last page has arrived and cleared again by resetComments.
	 */
	private boolean noMoreComments = false;

	/**
	 * The next page to request: 0 for a fresh load, then page + 1 after each loaded page.
	 */
	private int commentsPage = 0;

	private MediaPlayer mediaPlayer;

	public StreamingPlayerControl videoPlayer;

	/**
	 * Created with the fragment, so it uses the looper of the thread that constructs the fragment.
	 * It decides when playback may start.
	 */
	private Handler playbackHandler = new PlaybackHandler(this);

	private CommentFeedTask commentsTask;

	public CommentsLoadHost commentPostTask;

	/**
	 * Set by onStop, so the next tryStartPlayback restores the position and shows the surface
	 * without calling start, then clears the flag.
	 */
	private boolean paused = false;

	/**
	 * Holds the size of norratia_main from before fullscreen; 0 in both means nothing is saved.
	 */
	private int savedWidth = 0;
	private int savedHeight = 0;

	/**
	 * Makes the end of a playlist trigger onBackPressed only once, even if nextVideo is called
	 * again.
	 */
	private boolean backPressed = false;

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
        // The fields used below, such as surfaceContainer and mediaController, must be ready after
        // the super call.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        videoSurface = new AspectRatioSurfaceView(getHostActivity());
        videoSurface.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        surfaceContainer.addView(videoSurface);
        // Surface creation and destruction reach PlaybackHandler through this callback.
        videoSurface.getHolder().addCallback(this);
        savedPagerPosition = ((NorratiaActivity) getHostActivity()).getViewPager()
                .getCurrentItem();

		// With no videos, the fragment shows a dialog and returns at once: no header, no list
		// setup and no comment load. onStart also returns early in this case.
		if (videos.size() == 0) {
			AlertMessageDialog dialog = new AlertMessageDialog();
			dialog.setTitle(NorratiaUtils.getString("norratiaNoVideoAvailable"));
	        dialog.show(getHostActivity().getSupportFragmentManager(), "");
	        return view;
		}

        headerView = (RelativeLayout) inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_header_intermediate"), null, false);

        // Only a playlist gets previous and next listeners. A single video passes null for both
        // and is forced to index 0.
        if (playlist) {
            mediaController.setListeners(new PreviousVideoListener(this),
                    new NextVideoListener(this), new FullscreenListener(this));
        } else {
            currentIndex = 0;
            mediaController.setListeners(null, null, new FullscreenListener(this));
        }
        String videoTitle;
        // For example, the third of five videos titled "Intro" gets the title "Intro - 3/5".
        if (playlist) {
            videoTitle = videos.get(currentIndex).title + " - "
                    + (currentIndex + 1) + "/" + videos.size();
        } else {
            videoTitle = videos.get(0).title;
        }
        mediaController.setVideoTitle(videoTitle);
        // The title is hidden in the controller until setFullscreen turns it on.
        mediaController.setIncludeTitle(false);

        setupViews();
        loadComments();

		return view;
	}
	
	/**
	 * Runs from onCreateView and again from resetComments after the header and footers have been
	 * removed. Each call therefore re-adds the header, builds a new progress footer and a new
	 * adapter for the video at currentIndex.
	 */
	private void setupViews() {
		// our main UI here
        listView = (PullToRefreshListView) rootView.findViewById(NorratiaUtils.getResourceId("id", "intermediateBottom"));
        listView.setVisibility(View.VISIBLE);
        listView.setPullToRefreshListener(this);
        listView.initKeyboardTranslator();
        // The pull distance is capped at half of the overscroll dimension.
        listView.setMaxPullDistance(NorratiaUtils.getDimenPixelSize("norratiaRefreshMaxOverscroll") / 2);

        updateHeaderCounts();
		Typeface regular = FontLoader.loadProximaNova(FontLoader.FontWeight.REGULAR);
		// The custom font is applied only when the loader returns one; otherwise the layout's
		// default typeface stays.
		if (regular != null) {
			TextView title = (TextView) headerView
					.findViewById(NorratiaUtils.getResourceId("id", "title"));
			title.setTypeface(regular);
			TextView author = (TextView) headerView
					.findViewById(NorratiaUtils.getResourceId("id", "author"));
			author.setTypeface(regular);
			TextView comments = (TextView) headerView
					.findViewById(NorratiaUtils.getResourceId("id", "comments"));
			comments.setTypeface(regular);
		}
		final VideoModel video = videos.get(currentIndex);
		TextView title = (TextView) headerView
				.findViewById(NorratiaUtils.getResourceId("id", "title"));
		title.setText(video.title);
		LikeUnlikeButton likeUnlike = (LikeUnlikeButton) headerView
				.findViewById(NorratiaUtils.getResourceId("id", "likeUnlike"));
		likeUnlike.setVideo(video);
		likeUnlike.setLikeUnlikeTaskListener(this);

		TextView author = (TextView) headerView
				.findViewById(NorratiaUtils.getResourceId("id", "author"));
		TextView followersCount = (TextView) headerView
				.findViewById(NorratiaUtils.getResourceId("id", "followersCount"));
		FollowUnfollowButton followUnfollow = (FollowUnfollowButton) headerView
				.findViewById(NorratiaUtils
						.getResourceId("id", "followUnfollow"));
		followUnfollow.setFollowUnfollowTaskListener(this);
		// The author row is shown only when the video has a user with a username. Otherwise the
		// author, follower count and follow button are all hidden.
		if (video.user != null && video.user.username != null) {
			author.setText(video.user
					.username);
			author.setOnClickListener(new UsernameClickListener(this, video));
			SocialService socialService = SocialServiceRegistry
					.getService(SocialServiceRegistry.ServiceType.NORRATIA);
			// The follow button is made visible only when signed in under a different username
			// than the author's.
			if (socialService.isLoggedIn() && !socialService.getUsername()
					.equals(video.user.username)) {
				// show the Follow/Unfollow button if we're logged in and not
				// the author of the post
				followUnfollow.setVisibility(View.VISIBLE);
				// The checked state is set to the opposite of is_user_following.
				if (video.user.is_user_following) {
					followUnfollow.setChecked(false);
				} else {
					followUnfollow.setChecked(true);
				}
				followUnfollow.setUser(video.user);
			}
		} else {
			author.setVisibility(View.GONE);
			followersCount.setVisibility(View.GONE);
			followUnfollow.setVisibility(View.GONE);
		}

		final EditText addComment = (EditText) headerView
				.findViewById(NorratiaUtils.getResourceId("id", "addComment"));
		final Button postComment = (Button) headerView
				.findViewById(NorratiaUtils.getResourceId("id", "postComment"));
		// The watcher and the submit listener both get the edit text and the post button.
		// onCommentPosted and onCommentError enable the button again.
		addComment.addTextChangedListener(new CommentTextWatcher(this,
                addComment, postComment));
		postComment.setOnClickListener(new CommentSubmitListener(this,
                addComment, postComment));

		// list header/footer
		listView.addHeaderView(headerView);

		// This footer holds a progress indicator while more pages may follow. onPageLoaded removes
		// it at the last page, and onError replaces it with a text footer.
		footerView = new FrameLayout(getHostActivity());
		footerView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
		footerView.setPadding(0, NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"),
				0, NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"));
		TabBuilder.showProgress(footerView);
		listView.addFooterView(footerView);

		// The adapter wraps the same comments list the tasks fill, so new rows appear once
		// onPageLoaded calls notifyDataSetChanged.
		commentAdapter = new CommentAdapter(getHostActivity(), 0,
				comments, this);
		listView.setAdapter(commentAdapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Header and footer rows count toward totalItemCount. For example, 10 comments
				// plus header and footer give 12, and firstVisibleItem 5 with 7 visible reaches
				// 12, so the next page loads. A list short enough to fit on screen also meets the
				// test at once.
				if (!loadingComments
						&& firstVisibleItem + visibleItemCount == totalItemCount) { // detect
																					// reaching
																					// the
																					// bottom
					if (!noMoreComments) {
						loadingComments = true;
						if (commentsTask != null) {
							commentsTask.cancel(true);
						}
						// Continues from commentsPage, which onPageLoaded stores. A running
						// task is cancelled first so only one load writes into the shared comments
						// list.
						commentsTask = new CommentFeedTask(
								comments, WatchFragment.this,
								videos.get(currentIndex).video_id,
								commentsPage);
						commentsTask.execute();
					}
				}
			}
		});
	}
	
	/**
	 * Rereads every counter from the current VideoModel. It runs after each local change to like,
	 * view, comment or follower counts; for example, comment_count 7 shows as " · 7".
	 */
	private void updateHeaderCounts() {
		final VideoModel video = videos.get(currentIndex);
		TextView views = (TextView) headerView
				.findViewById(NorratiaUtils.getResourceId("id", "views"));
		views.setText(Integer.toString(video.view_count));
		TextView likes = (TextView) headerView
				.findViewById(NorratiaUtils.getResourceId("id", "likes"));
		likes.setText(Integer.toString(video.like_count));
		TextView commentsCount = (TextView) headerView
				.findViewById(NorratiaUtils.getResourceId("id", "commentsCount"));
		commentsCount.setText(" · " + Integer.toString(video.comment_count));
		TextView followers = (TextView) headerView
				.findViewById(NorratiaUtils.getResourceId("id", "followersCount"));
		// The follower text is left unchanged when the video has no user.
		if (video.user != null) {
			followers.setText(NorratiaUtils.getQuantityString("norratiaFollowers", 
					video.user.followers_count, video.user.followers_count));
		}
	}
	
	/**
	 * A fresh load always restarts from the first page by resetting the page. The comments list
	 * is passed in and filled by the task.
	 */
	private void loadComments() {
		// Set before the task runs so the scroll listener ignores the bottom until this page
		// arrives.
		loadingComments = true;
		VideoModel video = videos.get(currentIndex);
		if (commentsTask != null) {
			commentsTask.cancel(true);
		}
		commentsPage = 0;
		commentsTask = new CommentFeedTask(
				comments, WatchFragment.this, video.video_id,
				commentsPage);
		commentsTask.execute();
	}
	
	/**
	 * Clears the list and notifies the adapter before rebuilding. It also removes the header and
	 * both footers so that setupViews can add them again without duplicates. It runs on
	 * pull-to-refresh and on switching to another video, and clearing noMoreComments lets paging
	 * resume.
	 */
	private void resetComments() {
		comments.clear();
		commentAdapter.notifyDataSetChanged();
		noMoreComments = false;
		listView.removeHeaderView(headerView);
		listView.removeFooterView(footerView);
		listView.removeFooterView(errorFooter);
		setupViews();
		loadComments();
	}

	@Override
	public final void onStart() {
		super.onStart();
		if (videos.size() == 0) {
			return;
		}
		// A new player is created on each start because onStop releases the previous one.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		// The controller drives the wrapper, not the raw MediaPlayer.
		videoPlayer = new StreamingPlayerControl(mediaPlayer);
		mediaController.setMediaPlayer(videoPlayer);
		mediaController.setEnabled(true);

		// When preparation finishes, onPrepared sends MEDIA_READY, and playback waits for that
		// message together with the surface message.
		try {
			TabBuilder.showProgress(surfaceContainer);
			String path = videos.get(currentIndex).mp4_video_url;
			videoPlayer.setSource(path);
			videoPlayer.prepare();
		} catch (IllegalStateException e) {
			Norratia.Logger.error("Media player source could not be set.");
			e.printStackTrace();
		} catch (IOException e) {
			Norratia.Logger.error("Video data could not be read.");
			e.printStackTrace();
		}
	}

	@Override
	public final void onStop() {
		super.onStop();
		if (mediaController != null) {
			mediaController.removeHandlerMessages();
		}
		// clean up the video
		if (videoPlayer != null) {
			// The position is saved before the player is released, so tryStartPlayback can seek
			// back to it after the next onStart.
			position = videoPlayer.getCurrentPosition();
			videoPlayer.reset();
			videoPlayer.release();
			videoPlayer = null;
			if (mediaPlayer != null) {
				// Listeners are cleared so the released player calls nothing on this fragment.
				mediaPlayer.setOnBufferingUpdateListener(null);
				mediaPlayer.setOnCompletionListener(null);
				mediaPlayer.setOnErrorListener(null);
				mediaPlayer.setOnInfoListener(null);
				mediaPlayer.setOnPreparedListener(null);
				mediaPlayer.setOnSeekCompleteListener(null);
				mediaPlayer.setOnVideoSizeChangedListener(null);
			}
			mediaPlayer = null;
			// Clears only playerReady. The new player must prepare again, while surfaceReady keeps
			// its last value.
			playbackHandler.sendEmptyMessage(PlaybackHandler.ON_STOP);
		}
		videoSurface.hide();
		paused = true;
	}

	@Override
	public final void onPause() {
		super.onPause();

		(((NorratiaActivity) getHostActivity()).getTabBar()).show();

		if (mediaController.isFullscreen()) {
			setFullscreen(false);
		}

		// Running comment tasks are cancelled so they do not call back after the pause.
		if (commentsTask != null) {
			commentsTask.cancel(true);
		}
		if (commentPostTask != null) {
			commentPostTask.cancel(true);
		}
		if (videoSurface != null && videoSurface.getHolder() != null) {
			// The surface callback is removed here and added back in onResume.
			videoSurface.getHolder().removeCallback(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (videoSurface != null && videoSurface.getHolder() != null) {
			videoSurface.getHolder().addCallback(this);
		}
	}

	@Override
	protected final void setFullscreen(boolean fullscreen) {
		// Starts as the non-fullscreen shape, a zero height sized by weight, which each branch
		// then adjusts.
		LinearLayout.LayoutParams cur = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);

		NorratiaActivity activity = (NorratiaActivity) this
				.getHostActivity();
		View norratiaMain = activity.findViewById(NorratiaUtils
				.getResourceId("id", "norratia_main"));
		ViewGroup.LayoutParams params = norratiaMain.getLayoutParams();
		// Fullscreen makes norratia_main and the video container fill their parents, hides the tab
		// bar and the list, and shows the title, after saving norratia_main's size.
		if (fullscreen) {
			(activity.getTabBar()).hide();
			listView.setVisibility(View.GONE);
			mediaController.setIncludeTitle(true);
			cur.width = LinearLayout.LayoutParams.MATCH_PARENT;
			cur.height = LinearLayout.LayoutParams.MATCH_PARENT;
			savedWidth = params.width;
			savedHeight = params.height;
			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			params.height = LinearLayout.LayoutParams.MATCH_PARENT;
		} else {
			(activity.getTabBar()).show();
			listView.setVisibility(View.VISIBLE);
			mediaController.setIncludeTitle(false);
			cur.width = LinearLayout.LayoutParams.MATCH_PARENT;
			cur.height = 0;
			cur.weight = 3;
			// The saved size is restored only when both values are non-zero. It is then zeroed, so
			// a second exit from fullscreen leaves the layout as it is.
			if (savedWidth != 0 && savedHeight != 0) {
				params.width = savedWidth;
				params.height = savedHeight;
				savedWidth = 0;
				savedHeight = 0;
			}
		}
		norratiaMain.setLayoutParams(params);
		surfaceContainer.setLayoutParams(cur);
	}

	// LOAD VIDEO

	public final synchronized void previousVideo() {
		// Does nothing on the first video.
		if (currentIndex > 0) {
			currentIndex--;
			playCurrentVideo();
		}
	}

	public final synchronized void nextVideo() {
		// On the last video it leaves the screen instead. For example, with 3 videos and
		// currentIndex 2, it calls onBackPressed once.
		if (currentIndex < videos.size() - 1) {
			currentIndex++;
			playCurrentVideo();
		} else {
			if (!backPressed) {
				backPressed = true;
				getHostActivity().onBackPressed();
			}
		}
	}

	/**
	 * Reuses the same player by resetting it, setting the new source and preparing it again. An
	 * IOException shows the no-video dialog, and an IllegalStateException leaves through back.
	 * resetComments runs in every case and rebuilds the header and comments for currentIndex.
	 */
	private void playCurrentVideo() {
		try {
			mediaController.removeHandlerMessages();
			videoPlayer.reset();
			TabBuilder.showProgress(surfaceContainer);
			videoPlayer.setSource(videos.get(currentIndex).mp4_video_url);
			videoPlayer.prepare();
			mediaController.setVideoTitle(videos.get(currentIndex).title + " - "
					+ (currentIndex + 1) + "/" + videos.size());
		} catch (IOException e) {
			e.printStackTrace();
			AlertMessageDialog dialog = new AlertMessageDialog();
			dialog.setTitle(NorratiaUtils.getString("norratiaNoVideoAvailable"));
			dialog.show(getHostActivity().getSupportFragmentManager(), null);
		} catch (IllegalStateException e) {
			this.getHostActivity().onBackPressed();
		}
		resetComments();
	}
	
	public void reload() {
	}

	// PLAYER/SURFACE LISTENER/HANDLER

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Buffering start and end show and hide the progress indicator. Returning false tells
		// MediaPlayer the info was not consumed.
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			TabBuilder.showProgress(surfaceContainer);
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			TabBuilder.hideProgress(surfaceContainer);
			break;
		}
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int code) {
		// The wrapper decides whether the error counts as handled, and its result is returned to
		// MediaPlayer.
		return videoPlayer.handleError(what);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// The surface's aspect ratio follows the video's reported size.
		videoSurface.setAspectRatio(width, height);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		videoPlayer.setBufferPercentage(percent);
		mediaController.setProgress();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		videoPlayer.markCompleted();

		// A playlist moves to the next video. A single video shows its controls with the play
		// state updated and leaves fullscreen.
		if (playlist) {
			nextVideo();
		} else {
			mediaController.updatePausePlay();
			mediaController.show();
			if (mediaController.isFullscreen()) {
				setFullscreen(false);
			}
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		videoPlayer.showFirstFrame();
		mediaController.setProgress();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The progress indicator is hidden before MEDIA_READY is sent, and the message may start
		// playback at once if the surface is ready.
		TabBuilder.hideProgress(surfaceContainer);
		videoPlayer.markPrepared();
		playbackHandler.sendEmptyMessage(PlaybackHandler.MEDIA_READY);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		playbackHandler.sendEmptyMessage(PlaybackHandler.SURFACE_CREATED);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		playbackHandler.sendEmptyMessage(PlaybackHandler.SURFACE_DESTROYED);
	}
	
	/**
	 * Tracks two flags, player prepared and surface created, and starts playback only when both
	 * are set. It holds the fragment through a WeakReference so the handler does not keep it
	 * alive.
	 */
	final static class PlaybackHandler extends Handler {
		private final WeakReference<WatchFragment> owner;

		PlaybackHandler(WatchFragment watchFragment) {
			owner = new WeakReference<WatchFragment>(watchFragment);
		}
		
		public static final int ON_STOP = 4;
		private static final int SURFACE_DESTROYED = 3;
		private static final int SURFACE_CREATED = 2;
		private static final int MEDIA_READY = 1;
		private static final int RESET = 0;
		
		private boolean playerReady = false;
		private boolean surfaceReady = false;

		@Override
		public final void handleMessage(Message msg) {
			Norratia.Logger.verbose("handleMessage with msg.what: " + msg.what);
			// ON_STOP and SURFACE_DESTROYED each clear one flag. SURFACE_CREATED and MEDIA_READY
			// each set one flag and then try to start, so the start happens on whichever of the
			// two arrives last.
			switch (msg.what) {
			case RESET:
				playerReady = false;
				surfaceReady = false;
				break;
			case ON_STOP:
				playerReady = false;
				break;
			case SURFACE_DESTROYED:
				surfaceReady = false;
				break;
			case SURFACE_CREATED:
				surfaceReady = true;
				tryStartPlayback();
				break;
			case MEDIA_READY:
				playerReady = true;
				tryStartPlayback();
				break;
			default:
			}
		}

		/**
		 * Also requires a live wrapper and an existing surface. The order is: attach the surface,
		 * seek to the saved position, start unless paused, show the surface, clear paused, pause
		 * again if the pager moved, then count a view.
		 */
		private void tryStartPlayback() {
			WatchFragment fragment = owner.get();
			if (playerReady && surfaceReady && fragment.videoPlayer != null
					&& fragment.videoSurface.getHolder().getSurface() != null) {
				try {
					// Errors here are only logged, so audio can still play without a picture.
					fragment.mediaPlayer.setSurface(fragment.videoSurface
							.getHolder().getSurface());
				} catch (Throwable e) {
					Norratia.Logger
							.error("Couldn't set the MediaPlayer surface, audio playback only, for now.");
				}
				// The position is used once and then zeroed. For example, a stop at 42000 seeks to
				// 42000 on restart, and later starts begin from the beginning.
				if (fragment.position > 0) {
					fragment.videoPlayer.seekTo(fragment.position);
					fragment.position = 0;
				}
				if (!fragment.paused) {
					fragment.videoPlayer.start();
				}
				fragment.showSurface();
				fragment.paused = false;

				NorratiaActivity act = (NorratiaActivity) fragment
						.getHostActivity();
				// When another pager page is current, the video is paused; otherwise the
				// controller is shown.
				if (act.getViewPager().getCurrentItem() != fragment.savedPagerPosition) {
					fragment.videoPlayer.pause();
				} else {
					fragment.mediaController.show();
				}
				
				// Each successful start sends a view-count request, and onViewIncremented then
				// raises the local count by one.
				ViewCountTask vcTask = new ViewCountTask(fragment);
				vcTask.execute(fragment.videos.get(fragment.currentIndex).video_id);
				AnalyticsManager.trackEvent(4);
			}
		}
	}

	// LISTENERS

	@Override
	public final void showSurface() {
		// Also attaches the surface to the player again, and any error from that call is ignored.
		videoSurface.show();
		try {
			mediaPlayer.setSurface(videoSurface.getHolder().getSurface());
		} catch (Throwable e) {
		}
	}

	@Override
	public final void hideSurface() {
		videoSurface.hide();
	}
	
	@Override
	public final void onPageLoaded(int page, int lastPage) {
		// The task has already added this page's items to comments, so only the adapter needs
		// notifying. Making the list refreshable again ends a pull-to-refresh.
		commentAdapter.notifyDataSetChanged();
		listView.setRefreshable(true);
		loadingComments = false;
		// For example, page 0 loaded makes the next request page 1. If lastPage is 2 and page 2
		// has just arrived, paging stops.
		commentsPage = page + 1;
		// Paging stops when this was the server's last page. The progress footer is then removed
		// so the bottom-detection in onScroll no longer has a spinner row to reach.
		if (page >= lastPage) {
			noMoreComments = true;
			listView.removeFooterView(footerView);
		}
		// A successful page removes any earlier error text.
		listView.removeFooterView(errorFooter);
	}
	
	@Override
	public final void onError() {
		listView.setRefreshable(true);
		loadingComments = false;
		listView.removeFooterView(footerView);
		listView.removeFooterView(errorFooter);
		errorFooter = new TextView(getHostActivity());
		errorFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		errorFooter.setPadding(NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"),
				NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"), NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"), NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"));
		errorFooter.setGravity(Gravity.CENTER);
		errorFooter.setText(NorratiaUtils.getString("norratiaErrorRetrievingComments"));
		errorFooter.setTextColor(Color.BLACK);
		listView.addFooterView(errorFooter);
	}

	@Override
	public void onRefresh(PullToRefreshListView view) {
		// Refresh stays disabled until onPageLoaded or onError enables it again.
		listView.setRefreshable(false);
		resetComments();
	}
	
	@Override
	public final void onSuccess() {
		// Redraws the header from the current VideoModel after a like toggle succeeds.
		updateHeaderCounts();
	}
	
	@Override
	public final void onFailure(LikeToggleTask task) {
		// The dialog is shown only while attached to an activity, and its title depends on whether
		// the failed action was a like or an unlike.
		FragmentActivity activity = getHostActivity();
		if (activity != null) {
			String title = task.getAction() == LikeToggleTask.LikeAction.LIKE ?
					NorratiaUtils.getString("norratiaErrorLike") : NorratiaUtils.getString("norratiaErrorUnlike");
			AlertMessageDialog dialog = new AlertMessageDialog();
			dialog.setTitle(title)
					.setMessage(NorratiaUtils.getString("norratiaCheckInternetConnection"));
			dialog.show(activity.getSupportFragmentManager(), "");
		}
	}

	/**
	 * The new comment goes to the top, and the header count is raised by one.
	 */
	@Override
	public final void onCommentPosted(CommentModel model) {
		comments.add(0, model);
		// The new id is added to the adapter's selectedCommentIds, and onCommentDeleted removes it
		// again.
		commentAdapter.selectedCommentIds.
add(model.id);
		commentAdapter.notifyDataSetChanged();
		videos.get(currentIndex).comment_count++;
		updateHeaderCounts();

		// The input is emptied, loses focus and the keyboard is hidden, then the post button is
		// enabled again for the next comment.
		EditText addComment = (EditText) headerView
				.findViewById(NorratiaUtils.getResourceId("id", "addComment"));
		addComment.clearFocus();
		addComment.setText(null);
		InputMethodManager imm = (InputMethodManager) getHostActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		headerView.findViewById(NorratiaUtils.getResourceId("id", "postComment"))
				.setEnabled(true);
	}
	
	@Override
	public final void onCommentError(Status status) {
		FragmentActivity activity = getHostActivity();
		if (activity != null) {
			// An unauthorized status opens the sign-in dialog; any other status, including null,
			// shows the generic comment error. The post button is enabled again only while
			// attached.
			if (status != null && Status.ERROR_CODE_USER_NOT_AUTHORIZED.equals(status)) {
				new SignInDialog((NorratiaActivity) activity,
						NorratiaUtils.getString("norratiaMustSignInToComment"))
						.show(activity.getSupportFragmentManager(), null);
			} else {
				AlertMessageDialog dialog = new AlertMessageDialog();
				dialog.setTitle(NorratiaUtils.getString("norratiaErrorComment"))
						.setMessage(NorratiaUtils.getString("norratiaCheckInternetConnection"));
				dialog.show(activity.getSupportFragmentManager(), null);
			}
			headerView.findViewById(NorratiaUtils.getResourceId("id", "postComment"))
					.setEnabled(true);
		}
	}

	@Override
	public final void onViewIncremented() {
		// Raises the local count by one instead of reloading the video, then redraws the header.
		videos.get(currentIndex).view_count++;
		updateHeaderCounts();
	}

	@Override
	public final void onCommentDeleted(CommentModel model) {
		// Removes the comment by equality from the shared list, then lowers the local count by
		// one.
		comments.remove(model);
		commentAdapter.selectedCommentIds.
remove(model.id);
		commentAdapter.notifyDataSetChanged();
		videos.get(currentIndex).comment_count--;
		updateHeaderCounts();
	}
	
	@Override
	public final void onDeleteCommentError() {
		// The dialog is shown only while attached to an activity.
		FragmentActivity activity = getHostActivity();
		if (activity != null) {
			AlertMessageDialog dialog = new AlertMessageDialog();
			dialog.setTitle(NorratiaUtils.getString("norratiaCouldntDeleteComment"))
					.setMessage(NorratiaUtils.getString("norratiaCheckInternetConnection"));
			dialog.show(activity.getSupportFragmentManager(), "");
		}
	}

	@Override
	public final void onSuccess(FollowToggleTask task) {
		VideoModel currentVideo = videos.get(currentIndex);
		if (currentVideo.user != null) {
			// Moves the follower count by one and sets the following flag to match the action; for
			// example, 10 followers become 11 after a follow.
			if (task.getAction() == FollowToggleTask.FollowAction.FOLLOW) {
				currentVideo.user.followers_count++;
				currentVideo.user.is_user_following = true;
			} else {
				currentVideo.user.followers_count--;
				currentVideo.user.is_user_following = false;
			}
			updateHeaderCounts();
		}
	}
	
	@Override
	public final void onFailure(FollowToggleTask task) {
		// The title depends on whether the failed action was a follow or an unfollow, and nothing
		// is shown when detached.
		FragmentActivity activity = getHostActivity();
		if (activity != null) {
			String title = task.getAction() == FollowToggleTask.FollowAction.FOLLOW ?
					NorratiaUtils.getString("norratiaErrorFollow") : NorratiaUtils.getString("norratiaErrorUnfollow");
			AlertMessageDialog dialog = new AlertMessageDialog();
			dialog.setTitle(title)
					.setMessage(NorratiaUtils.getString("norratiaCheckInternetConnection"));
			dialog.show(activity.getSupportFragmentManager(), null);
		}
	}
}
