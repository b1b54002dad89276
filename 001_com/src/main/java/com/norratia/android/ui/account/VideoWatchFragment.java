/*
 * Plays one video or a playlist of videos inside a view pager page, and shows a header with title,
 * author, counts, like and follow buttons and a comment box, followed by a paged comment list that
 * can be pulled to refresh. onResume builds a MediaPlayer wrapped in StreamingPlayerControl and
 * prepares the current video's mp4 URL. onPrepared and the surface callbacks post messages to
 * PlaybackHandler, which starts playback only once the player is prepared and the surface exists.
 * onPause saves the position and releases the player. CommentFeedTask fetches comments a page at a
 * time into a list that CommentAdapter shows; scrolling, pulling and changing videos trigger these
 * fetches. Task callbacks update the VideoModel at currentIndex and then redraw the header counts
 * through updateVideoStats.
 */
package com.norratia.android.ui.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norratia.android.AnalyticsManager;
import com.norratia.android.Norratia;
import com.norratia.android.Norratia.Logger;
import com.norratia.android.social.SocialServiceRegistry;
import com.norratia.android.social.SocialServiceRegistry.ServiceType;
import com.norratia.android.social.SocialService;
import com.norratia.android.font.FontLoader;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.server.model.Status;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.components.CommentAdapter;
import com.norratia.android.ui.adapters.StreamingPlayerControl;
import com.norratia.android.ui.dialog.MessageDialog;
import com.norratia.android.ui.dialog.SignInDialog;
import com.norratia.android.ui.tasks.CommentFeedTask;
import com.norratia.android.ui.tasks.CommentFeedTask.CommentFeedListener;
import com.norratia.android.ui.tasks.CommentsLoadHost;
import com.norratia.android.ui.tasks.CommentsLoadHost.CommentsLoadListener;
import com.norratia.android.ui.tasks.CommentDeleteTask.CommentDeleteListener;
import com.norratia.android.ui.tasks.FollowToggleTask;
import com.norratia.android.ui.tasks.FollowToggleTask.FollowAction;
import com.norratia.android.ui.tasks.FollowToggleTask.FollowToggleListener;
import com.norratia.android.ui.tasks.LikeToggleTask;
import com.norratia.android.ui.tasks.LikeToggleTask.LikeAction;
import com.norratia.android.ui.tasks.LikeToggleTask.LikeToggleListener;
import com.norratia.android.ui.tasks.ViewCountTask;
import com.norratia.android.ui.tasks.ViewCountTask.ViewCountListener;
import com.norratia.android.ui.status.TabBuilder;
import com.norratia.android.ui.views.FollowUnfollowButton;
import com.norratia.android.ui.views.LikeUnlikeButton;
import com.norratia.android.ui.views.PullToRefreshListView;
import com.norratia.android.ui.views.PullToRefreshListView.PullToRefreshListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import app.util.NorratiaUtils;

@SuppressLint("SetJavaScriptEnabled")
public class VideoWatchFragment extends VideoPlayerFragment implements OnBufferingUpdateListener, OnCompletionListener, OnErrorListener, OnInfoListener, OnPreparedListener, OnSeekCompleteListener, OnVideoSizeChangedListener, CommentsLoadListener, ViewCountListener, CommentFeedListener, CommentDeleteListener, FollowToggleListener, LikeToggleListener, PullToRefreshListener {
    /**
     * When true, the controller gets previous and next listeners, the title shows a position such
     * as "2/5", and reaching the end of a video moves to the next one.
     */
    private boolean playlistMode = false;
    /**
     * Pager page this fragment was on when its view was created; -1 until onCreateView runs.
     * Playback compares it with the pager's current item to pause when this page isn't showing.
     */
    private int pagerPosition = -1;

    /**
     * Videos to play; currentIndex selects the one that is playing and whose comments and stats
     * are shown.
     */
    List<VideoModel> videos;
    protected int currentIndex = 0;

    /**
     * Starts playback only when two events have both arrived: the player is prepared (message 1)
     * and the video surface exists (message 2). Either can come first, and whichever comes second
     * calls tryStartPlayback. Messages 0, 3 and 4 clear one or both flags, so a new prepare or
     * surface must arrive again. Holding the fragment only weakly keeps queued messages from
     * keeping it in memory.
     */
    static final class PlaybackHandler extends Handler {
        private boolean prepared = false;
        private boolean surfaceReady = false;
        private final WeakReference<VideoWatchFragment> owner;
        PlaybackHandler(VideoWatchFragment owner) {
            // Handler's no-argument constructor binds to the looper of the thread that builds the
            // fragment, so messages are handled on that thread.
            this.owner = new WeakReference<VideoWatchFragment>(owner);
        }
        
        @Override
        public final void handleMessage(Message msg) {
            Logger.verbose("handleMessage with msg.what: " + msg.what);
            switch(msg.what) {
                // For example, if the surface is created first, message 2 sets surfaceReady while
                // prepared is still false, so nothing starts. The later message 1 from onPrepared
                // sets prepared and starts playback.
                case 0: // reset
                    prepared = false;
                    surfaceReady = false;
                    break;
                case 1: // prepared
                    prepared = true;
                    tryStartPlayback();
                    break;
                case 2: // surface created
                    surfaceReady = true;
                    tryStartPlayback();
                    break;
                case 3: // surface destroyed
                    surfaceReady = false;
                    break;
                // Sent by onPause after the player is released, so a later surface message can't
                // start a released player; a new onPrepared must come first.
                case 4: // stopped/released
                    prepared = false;
            }
        }

        private void tryStartPlayback() {
            VideoWatchFragment vwf = owner.get();
            // Requires both flags, a live player control and a surface on the SurfaceView's
            // holder.
            if (prepared && surfaceReady && vwf.player != null && vwf.surfaceView.getHolder().getSurface() != null) {
                try {
                    // If the surface can't be attached, the error is only logged and the rest of
                    // the start sequence still runs.
                    vwf.mediaPlayer.setSurface(vwf.surfaceView.getHolder().getSurface());
                } catch (Throwable e) {
                    Logger.error("Couldn't set the MediaPlayer surface, audio playback only, for now.");
                }
                // playState holds the position that onPause saved. It is seeked to once and then
                // zeroed, so a later start doesn't jump back to it.
                if (vwf.playState > 0) {
                    vwf.player.seekTo(vwf.playState);
                    vwf.playState = 0;
                }

                // After a pause and resume, paused is still true here. The saved position is
                // seeked to, but start is skipped, and the flag is cleared just below.
                if (!vwf.paused) {
                    vwf.player.start();
                }
                vwf.onPlaybackFailure();
                vwf.paused = false;
    
                NorratiaActivity activity = (NorratiaActivity) vwf.getActivity();
                // If the user has moved the pager to another page, the video is paused at once;
                // the controller is shown only when this page is visible.
                if (activity.getViewPager().getCurrentItem() != vwf.pagerPosition) {
                    vwf.player.pause();
                } else {
                    vwf.controller.show();
                }
                // Each successful start asks the server to count a view for the current video;
                // onViewIncremented then raises the shown count.
                new ViewCountTask(vwf).execute(vwf.videos.get(vwf.currentIndex).video_id);
                AnalyticsManager.trackEvent(4);
            }
        }
    }
   
    /**
     * Header holding title, author, counts, buttons and the comment box. It is added to the
     * comment list as a list header, so it scrolls with the comments.
     */
    private RelativeLayout headerView;
    /**
     * Loading indicator footer. It is removed once the last page has loaded or a fetch fails.
     */
    private FrameLayout footerView;
    /**
     * Error text footer. It is built fresh by onError and removed on the next successful page.
     */
    private TextView errorFooterView;
    private CommentAdapter commentAdapter;
    /**
     * Shared with CommentAdapter and passed to every CommentFeedTask, which fills it. The adapter
     * is notified whenever it changes.
     */
    private List<CommentModel> comments = new ArrayList<CommentModel>(); 
    /**
     * Keeps the scroll listener from starting a second page fetch while one is running. It is set
     * when a fetch starts and cleared in onPageLoaded or onError.
     */
    private boolean commentsLoading = false;
    private boolean allCommentsLoaded = false;
    /**
     * Highest comment page loaded so far; -1 means none. The next scroll fetch asks for
     * lastCommentPage + 1.
     */
    private int lastCommentPage = -1;

    /**
     * The raw MediaPlayer, kept so its listeners can be detached in onPause and its surface set.
     * The player field wraps it for the controller.
     */
    private MediaPlayer mediaPlayer;
    public StreamingPlayerControl player;
    /**
     * All playback start messages go through this one handler, so its prepared and surface flags
     * describe the current player.
     */
    private Handler handler = new PlaybackHandler(this);
    private CommentFeedTask commentsTask;
    /**
     * Running comment post task, if any. It is cancelled when a new post starts or the view is
     * destroyed.
     */
    CommentsLoadHost postCommentTask;
    /**
     * Set in onPause and cleared by PlaybackHandler after its next start attempt.
     */
    private boolean paused = false;
    /**
     * Main container size saved on entering fullscreen. A value of 0 means nothing is saved, so
     * leaving fullscreen doesn't restore anything.
     */
    private int savedLayoutWidth = 0;
    private int savedLayoutHeight = 0;
    /**
     * Makes sure running past the last playlist video presses back only once, even if
     * showNextVideo is called again.
     */
    private boolean backPressHandled = false; 

    public VideoWatchFragment() {
        super();
        // Starts with an empty list, so onCreateView shows the "no video" dialog and onResume
        // builds no player, unless videos are added before then.
        videos = new ArrayList<VideoModel>();
        playlistMode = false;
        currentIndex = 0;
    }

    /**
     * Use to play a playlist of videos.
     */
    public VideoWatchFragment(List<VideoModel> videos, boolean playlistMode, int startIndex) {
        super();
        // Keeps the caller's list itself, so changes to counts in its VideoModels are seen by the
        // caller too.
        this.videos = videos;
        this.playlistMode = playlistMode;
        this.currentIndex = startIndex;
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // create the view from the base video fragment.
        View videoWatchFragment = super.onCreateView(inflater, container, savedInstanceState);
        final NorratiaActivity activity = (NorratiaActivity) getActivity();
        // Remembers which pager page holds this fragment, for the visibility check in
        // PlaybackHandler.
        pagerPosition = activity.getViewPager().getCurrentItem();
        // With no videos, the method returns before the header, controller listeners and comments
        // are set up.
        if (videos.size() == 0) {
            new MessageDialog()
            .setTitle(NorratiaUtils.getString("norratiaNoVideoAvailable"))
            .show(getActivity().getSupportFragmentManager(), "");
            return videoWatchFragment;
        }
        
        headerView = (RelativeLayout) inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_header_intermediate"),
                null, false);

        // In playlist mode the first two listeners step back and forward through the list. The
        // third switches the layout to match the controller's fullscreen state.
        if (playlistMode) {
            controller.setListeners(new View.OnClickListener() {
                public void onClick(View v) {
                    showPreviousVideo();
                }
            }, new View.OnClickListener() {
                public void onClick(View v) {
                    showNextVideo();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControllerVisibilityChanged(controller.isFullscreen());
                }
            });
        } else {
            // A single-video fragment always shows the first video, whatever start index it was
            // given.
            currentIndex = 0;
            controller.setListeners(null, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControllerVisibilityChanged(controller.isFullscreen());
                }
            });

        }

        String ctrlTitle;
        if(playlistMode) {
            // For example, with currentIndex 1 and five videos, the title reads "<title> - 2/5".
            ctrlTitle = videos.get(currentIndex).title + " - " + (currentIndex + 1) + "/" + videos.size(); 
        } else {
            ctrlTitle = videos.get(0).title; 
        }
        controller.setVideoTitle(ctrlTitle);
        // The title is hidden while the header shows it. onControllerVisibilityChanged turns it on
        // in fullscreen.
        controller.setIncludeTitle(false); 
        setupViews();
        loadComments();

        return videoWatchFragment;
    }

    /**
     * Builds the header and footer, attaches them and the adapter to the comment list, and wires
     * the comment box and the paging scroll listener. It runs on create and again from
     * reloadComments, which first removes the old header and footers so they aren't added twice.
     */
    private void setupViews() {
        bottomList = (PullToRefreshListView)rootView.findViewById(NorratiaUtils.getResourceId("id", "intermediateBottom"));
        bottomList.setVisibility(View.VISIBLE);
        bottomList.setPullToRefreshListener(this);
        bottomList.initKeyboardTranslator();
        // Pull distance is capped at half of the refresh overscroll dimension.
        bottomList.setMaxPullDistance(NorratiaUtils.getDimenPixelSize("norratiaRefreshMaxOverscroll") / 2);

        updateVideoStats();

        // The font is applied only if it loaded; otherwise the layout's own typeface stays.
        Typeface font = FontLoader.loadProximaNova(FontLoader.FontWeight.REGULAR);
        if(font != null) {
            ((TextView) headerView.findViewById(NorratiaUtils.getResourceId("id", "title"))).setTypeface(font);
            ((TextView) headerView.findViewById(NorratiaUtils.getResourceId("id", "author"))).setTypeface(font);
            ((TextView) headerView.findViewById(NorratiaUtils.getResourceId("id", "comments"))).setTypeface(font);
        }

        final VideoModel currentVideo = videos.get(currentIndex);

        TextView title = (TextView) headerView.findViewById(NorratiaUtils.getResourceId("id", "title"));
        title.setText(currentVideo.title);

        LikeUnlikeButton likeUnlike = (LikeUnlikeButton) headerView.findViewById(NorratiaUtils.getResourceId("id", "likeUnlike"));
        likeUnlike.setVideo(currentVideo);
        likeUnlike.setLikeUnlikeTaskListener(this);

        TextView author = (TextView) headerView.findViewById(NorratiaUtils.getResourceId("id", "author"));
        TextView followers = (TextView) headerView.findViewById(NorratiaUtils.getResourceId("id", "followersCount"));

        final FollowUnfollowButton followUnfollow = (FollowUnfollowButton) headerView.findViewById(NorratiaUtils.getResourceId("id", "followUnfollow"));
        followUnfollow.setFollowUnfollowTaskListener(this);

        // Author, follower count and follow button are shown only when the video has a user with a
        // username; otherwise all three are hidden.
        if (currentVideo.user != null && currentVideo.user.username != null) {
            author.setText(currentVideo.user.username);
            author.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getActivity(), NorratiaUtils.getString("norratiaFeatureComingSoon"), Toast.LENGTH_SHORT).show();
                }
            });

            SocialService ka = SocialServiceRegistry
                    .getService(ServiceType.NORRATIA);
            // The follow button appears only for a signed-in user watching someone else's video.
            if (ka.isLoggedIn()
                    && !ka.getUsername().equals(currentVideo.user.username)) {
                followUnfollow.setVisibility(View.VISIBLE);
                if (currentVideo.user.is_user_following) {
                    followUnfollow.setChecked(false);
                } else {
                    followUnfollow.setChecked(true);
                }
                followUnfollow.setUser(currentVideo.user);
            }
        } else {
            author.setVisibility(View.GONE);
            followers.setVisibility(View.GONE);
            followUnfollow.setVisibility(View.GONE);
        }

        final EditText addCommentText = (EditText) headerView
                .findViewById(NorratiaUtils.getResourceId("id", "addComment"));
        final Button postCommentButton = (Button) headerView
                .findViewById(NorratiaUtils.getResourceId("id", "postComment"));

        // Keeps the post button hidden while the comment box is empty, so an empty comment can't
        // be sent.
        addCommentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // don't display the button if there's no text
                if (addCommentText.getEditableText().length() > 0) {
                    postCommentButton.setVisibility(View.VISIBLE);
                } else {
                    postCommentButton.setVisibility(View.GONE);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                // Not currently used
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Not currently used
            }
        });

        postCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SocialService ka = SocialServiceRegistry
                        .getService(ServiceType.NORRATIA);
                // A post needs a signed-in user, whose username is sent with the text. Otherwise a
                // sign-in dialog is shown and nothing is sent.
                if (ka.isLoggedIn()) {
                    String videoId = videos.get(currentIndex).video_id;
                    String commentText = addCommentText.getEditableText().toString();

                    // The button is disabled until onCommentPosted or onCommentError enables
                    // it again, which blocks double posts. Any earlier unfinished post task is
                    // cancelled before the new one starts.
                    postCommentButton.setEnabled(false);
                    if (postCommentTask != null) {
                        postCommentTask.cancel(true);
                    }
                    postCommentTask = new CommentsLoadHost(
                            VideoWatchFragment.this, videoId,
                            ka.getUsername(), commentText);
                    postCommentTask.execute();
                } else {
                    final NorratiaActivity kact = (NorratiaActivity) getActivity();
                    new SignInDialog(kact, NorratiaUtils.getString("norratiaMustSignInToComment"))
                            .show(kact.getSupportFragmentManager(), null);
                }
            }
        });

        // The header goes on before setAdapter, with the footer, so the list shows it above the
        // comments.
        bottomList.addHeaderView(headerView);
        
        // loading indicator shown below the comments while more pages are fetched
        footerView = new FrameLayout(getActivity());
        footerView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        {   int padding = NorratiaUtils.getDimenPixelSize("norratiaWatchPadding");
            footerView.setPadding(0, padding, 0, padding);
        }
        // The footer starts as a loading overlay, because loadComments is called right after
        // setupViews.
        TabBuilder.showLoadingOverlay(footerView);
        bottomList.addFooterView(footerView);

        // Item callbacks such as comment deletion come back to this fragment through
        // onCommentDeleted and onDeleteCommentError.
        commentAdapter = new CommentAdapter(getActivity(), 0, comments, this);
        bottomList.setAdapter(commentAdapter);

        bottomList.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Not currently used
                
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Fetches the next page when the last item, counting the header and footer, is
                // visible. For example, with first visible 3, 5 visible and 8 in total, 3 + 5 ==
                // 8, so page lastCommentPage + 1 is requested. Nothing is fetched while a fetch
                // runs or after the last page.
                if (!commentsLoading
                        && (firstVisibleItem + visibleItemCount == totalItemCount)
                        && !allCommentsLoaded) {
                    commentsLoading = true;
                    String videoId = videos.get(currentIndex).video_id;
                    if (commentsTask != null) {
                        commentsTask.cancel(true);
                    }
                    commentsTask = new CommentFeedTask(comments, VideoWatchFragment.this, videoId, lastCommentPage + 1);
                    commentsTask.execute();
                }
            }
        });
    }

    /**
     * Copies view, like, comment and follower counts from the current VideoModel into the header.
     * Every callback that changes a count calls this afterwards.
     */
    private void updateVideoStats() {
        VideoModel cv = videos.get(currentIndex);
        TextView viewCount = (TextView) headerView.findViewById(NorratiaUtils.getResourceId("id", "views"));
        viewCount.setText("" + cv.view_count);
        TextView likesCount = (TextView) headerView.findViewById(NorratiaUtils.getResourceId("id", "likes"));
        likesCount.setText("" + cv.like_count);
        TextView commentCount = (TextView) headerView.findViewById(NorratiaUtils.getResourceId("id", "commentsCount"));
        // Shown with a separator, for example " · 12" for 12 comments.
        commentCount.setText(" · " + cv.comment_count);
        TextView followersCount = (TextView) headerView.findViewById(NorratiaUtils.getResourceId("id", "followersCount"));

        // The follower count is used both to pick the plural form and as the format argument; it
        // isn't updated when the video has no user.
        if(cv.user != null)
            followersCount.setText(NorratiaUtils.getQuantityString("norratiaFollowers", cv.user.followers_count, cv.user.followers_count));
    }

    /**
     * This always fetches page 0 into the shared comments list and cancels any fetch still in
     * flight. commentsLoading stays set until onPageLoaded or onError runs.
     */
    private void loadComments() {
        commentsLoading = true;
        VideoModel cv = videos.get(currentIndex);
        if (commentsTask != null) {
            commentsTask.cancel(true);
        }
        commentsTask = new CommentFeedTask(comments, this, cv.video_id, 0);
        commentsTask.execute();
    }
    
    /**
     * Starts the comment list over for the current video: the list is emptied, paging state is
     * reset, the header and footers are rebuilt, and page 0 is fetched. Used on pull to refresh
     * and when the playlist moves to another video.
     */
    private void reloadComments() {
        // clear the list, we'll load from page 0 again
        comments.clear();
        commentAdapter.notifyDataSetChanged();
        
        // reset some state vars
        allCommentsLoaded = false;
        // Set to 0 since page 0 is about to be fetched, so the next scroll fetch asks for page 1.
        lastCommentPage = 0;
        
        bottomList.removeHeaderView(headerView);
        bottomList.removeFooterView(footerView);
        // All three are removed here; setupViews adds back only the header and the loading footer.
        bottomList.removeFooterView(errorFooterView);
        
        setupViews();
        loadComments();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // No player is built without videos, so the playback callbacks never run in that case.
        if (videos.size() == 0) {
            return;
        }
        
        // A new MediaPlayer is built on every resume with videos to play, because onPause
        // releases the old one. Its listeners all point back to this fragment.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);

        player = new StreamingPlayerControl(mediaPlayer);
        controller.setMediaPlayer(player);
        controller.setEnabled(true);

        try {
            // The loading overlay covers the video until onPrepared or a buffering end hides it.
            // If setting the source fails, the error is only logged and the overlay stays.
            TabBuilder.showLoadingOverlay(videoContainer);
            String source = videos.get(currentIndex).mp4_video_url;
            player.setSource(source);
            player.prepare();
        } catch (IllegalStateException e) {
            Logger.error("Media player source could not be set.");
            e.printStackTrace();
        } catch (IOException e) {
            Logger.error("Video data could not be read.");
            e.printStackTrace();
        }
    }
    
    @Override
    public final void onPause() {
        super.onPause();
        if (controller != null) {
            // Drops queued controller messages so they don't act on the player about to be
            // released.
            controller.removeHandlerMessages();
        }

        if (player != null) {
            // The position is saved before release, so PlaybackHandler can seek back to it after
            // the next resume.
            playState = player.getCurrentPosition();
            player.reset();
            player.release();
            player = null;
            // Listeners are detached so the released player can't call back into this fragment.
            if (mediaPlayer != null) {
                mediaPlayer.setOnBufferingUpdateListener(null);
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer.setOnErrorListener(null);
                mediaPlayer.setOnInfoListener(null);
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnSeekCompleteListener(null);
                mediaPlayer.setOnVideoSizeChangedListener(null);
            }
            mediaPlayer = null;
            // Clears the handler's prepared flag; the new player built in onResume must report
            // prepared again.
            handler.sendEmptyMessage(4);
        }
        onReady();
        paused = true;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        
        NorratiaActivity kact = (NorratiaActivity) getActivity();
        kact.getTabBar().show();
        
        // Leaving fullscreen before the view goes restores the main container size and shows the
        // tab bar again.
        if(controller.isFullscreen()) {
            onControllerVisibilityChanged(false);
        }
        
        // Pending comment fetch and post tasks are cancelled, so their callbacks don't touch views
        // that are gone.
        if (commentsTask != null) {
            commentsTask.cancel(true);
        }
        
        if (postCommentTask != null) {
            postCommentTask.cancel(true);
        }
    }

    @Override
    protected final void onControllerVisibilityChanged(boolean visible) {
        LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        final NorratiaActivity kact = (NorratiaActivity) getActivity();
        final View mainContainer = kact.findViewById(NorratiaUtils.getResourceId("id", "norratia_main"));
        ViewGroup.LayoutParams mainContainerParams = mainContainer.getLayoutParams(); 

        if (visible) {
            kact.getTabBar().hide();
            bottomList.setVisibility(View.GONE);
            controller.setIncludeTitle(true);

            videoParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

            // The main container size is saved before it is set to MATCH_PARENT, so leaving
            // fullscreen can restore it.
            savedLayoutWidth = mainContainerParams.width;
            savedLayoutHeight = mainContainerParams.height;
            mainContainerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mainContainerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            kact.getTabBar().show();
            bottomList.setVisibility(View.VISIBLE);
            controller.setIncludeTitle(false);

            videoParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Height 0 with weight 3 lets the LinearLayout size the video by weight next to the
            // comment list.
            videoParams.height = 0;
            videoParams.weight = 3.0f;

            // The saved size is restored only when both values are nonzero, and is then cleared,
            // so a second restore changes nothing.
            if (savedLayoutWidth != 0 && savedLayoutHeight != 0) {
                mainContainerParams.width = savedLayoutWidth;
                mainContainerParams.height = savedLayoutHeight;
                savedLayoutWidth = 0;
                savedLayoutHeight = 0;
            }
        }

        mainContainer.setLayoutParams(mainContainerParams);
        videoContainer.setLayoutParams(videoParams);
    }
    
    /**
     * Does nothing on the first video. synchronized keeps two taps from changing currentIndex at
     * once.
     */
    public final synchronized void showPreviousVideo() {
        if (currentIndex > 0) {
            currentIndex--;
            loadCurrentVideo();
        }
    }

    public final synchronized void showNextVideo() {
        // On the last video there is no next one, so the activity's back action runs instead, once
        // only because of backPressHandled.
        if (currentIndex < videos.size() - 1) {
            currentIndex++;
            loadCurrentVideo();
        } else {
            if(!backPressHandled) {
                backPressHandled = true;
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * Loads the video that currentIndex points to for playback and reloads its comments.
     */
    private void loadCurrentVideo() {
        try {
            // Clears queued controller messages so updates for the old video don't reach the reset
            // player.
            controller.removeHandlerMessages();
            player.reset();
            String source = videos.get(currentIndex).mp4_video_url;
            TabBuilder.showLoadingOverlay(videoContainer);
            player.setSource(source);
            player.prepare();
            controller.setVideoTitle(videos.get(currentIndex).title + " - " + (currentIndex + 1) + "/" + videos.size());
        } catch (IOException e) {
            e.printStackTrace();
            new MessageDialog()
                    .setTitle(NorratiaUtils.getString("norratiaNoVideoAvailable"))
                    .show(getActivity().getSupportFragmentManager(), null);
        } catch (IllegalStateException e) {
            getActivity().onBackPressed();
        }
        reloadComments();
    }

    public void reload() {
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Buffering start and end show and hide the loading overlay over the video. Returning
        // false reports the info as not handled.
        switch (what) {
        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            TabBuilder.showLoadingOverlay(videoContainer);
            break;
        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            TabBuilder.hideLoadingOverlay(videoContainer);
            break;
        }
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Error handling is left to StreamingPlayerControl. By MediaPlayer's contract, a false
        // return also leads to onCompletion being called.
        return player.handleError(what);
    }

    /**
     * This method is called when the size of a video is determined.
     **/
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Lets the surface view keep the video's aspect ratio, such as 1280 by 720.
        surfaceView.setAspectRatio(width, height);
    }

    /**
     * This method is called when the buffering percentage of the video has changed.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Saves the buffered percentage on the player control and redraws the controller's
        // progress bar, which can then show it.
        player.setBufferPercentage(percent);
        controller.setProgress();
    }

    /**
     * Called when the media player completes a video. In playlist mode the next video is shown.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // In playlist mode the next video loads, or the activity goes back after the last one.
        // Otherwise the controller stays visible with a play button and fullscreen is left.
        player.markCompleted();
        if (playlistMode) {
            showNextVideo();
        } else {
            controller.updatePausePlay();
            controller.show();
            if (controller.isFullscreen()) {
                onControllerVisibilityChanged(false);
            }
        }
    }

    /**
     * Called when a seek is completed.
     */
    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // After a seek the player control shows the frame at the new position and the progress bar
        // is redrawn.
        player.showFirstFrame();
        controller.setProgress();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Hides the overlay shown by onResume or loadCurrentVideo, then tells PlaybackHandler the
        // player is prepared; playback waits for the surface too.
        TabBuilder.hideLoadingOverlay(videoContainer);
        player.markPrepared();
        handler.sendEmptyMessage(1);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The surface may appear before or after the player is prepared; the handler waits for
        // both.
        handler.sendEmptyMessage(2);
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int j, int k) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Clears surfaceReady, so no start is attempted until a new surface is created.
        handler.sendEmptyMessage(3);        
    }
    
    @Override
    public final void onPlaybackFailure() {
        super.onPlaybackFailure();
        try {
            // The surface is attached again to the raw player; any Throwable, including one when
            // no player exists after onPause, is ignored.
            mediaPlayer.setSurface(surfaceView.getHolder().getSurface());
        } catch(Throwable t) {
        }
    }

    @Override
    public final void onPageLoaded(int page, int totalPages) {
        // The task has already filled the shared comments list; this only redraws it and updates
        // the paging state.
        commentAdapter.notifyDataSetChanged();
        // Pull to refresh, turned off in onRefresh, is turned back on once a page arrives.
        bottomList.setRefreshable(true);
        commentsLoading = false;
        // Math.max keeps the highest page seen. For example, if page 0 arrives after page 1,
        // lastCommentPage stays at 1.
        lastCommentPage = Math.max(lastCommentPage, page);

        // When the loaded page number equals the total the task reported, paging stops and the
        // loading footer goes away.
        if(page == totalPages) {
            allCommentsLoaded = true;
            bottomList.removeFooterView(footerView);
        }

        bottomList.removeFooterView(errorFooterView);
    }

    /**
     * Replaces the loading footer with a new error text footer, removing any old one first so only
     * one shows. allCommentsLoaded stays false, so scrolling to the end tries the next page again.
     */
    @Override
    public final void onError() {
        bottomList.setRefreshable(true);
        commentsLoading = false;
        bottomList.removeFooterView(footerView);
        bottomList.removeFooterView(errorFooterView);
        errorFooterView = new TextView(getActivity());
        errorFooterView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        int padding = NorratiaUtils.getDimenPixelSize("norratiaWatchPadding");
        errorFooterView.setPadding(padding, padding, padding, padding);
        errorFooterView.setGravity(Gravity.CENTER);
        errorFooterView.setText(NorratiaUtils.getString("norratiaErrorRetrievingComments"));
        errorFooterView.setTextColor(Color.BLACK);
        bottomList.addFooterView(errorFooterView);
    }

    /**
     * Called once a pull down has been detected in the PullToRefreshListView; reloads the comments.
     **/
    @Override
    public void onRefresh(PullToRefreshListView v) {
        // Refresh stays off until onPageLoaded or onError turns it back on, which stops repeated
        // pulls from starting overlapping reloads.
        bottomList.setRefreshable(false);
        reloadComments();
    }

    @Override
    public final void onSuccess() {
        // Only redraws the header counts from the current VideoModel; this method changes no count
        // itself.
        updateVideoStats();
    }

    @Override
    public final void onFailure(LikeToggleTask task) {
        FragmentActivity host = getActivity();
        // Skipped when the fragment is no longer attached to an activity, since the dialog needs
        // its fragment manager.
        if (host != null) {
            String title = "";
            if (task.getAction() == LikeAction.LIKE)
                title = NorratiaUtils.getString("norratiaErrorLike");
            else
                title = NorratiaUtils.getString("norratiaErrorUnlike");
            new MessageDialog()
                    .setTitle(title)
                    .setMessage(NorratiaUtils.getString("norratiaCheckInternetConnection"))
                    .show(host.getSupportFragmentManager(), "");
        }
    }

    @Override
    public final void onCommentPosted(CommentModel comment) {
        // The new comment goes at the top, and its id is added to the adapter's selected set. The
        // shown count is then raised by one.
        comments.add(0, comment);
        commentAdapter.selectedCommentIds.add(comment.id);
        commentAdapter.notifyDataSetChanged();
        // The count is raised by one locally, so the header updates without another fetch.
        videos.get(currentIndex).comment_count++;

        updateVideoStats();
        
        EditText addComment = (EditText) headerView.findViewById(NorratiaUtils.getResourceId("id", "addComment"));
        addComment.clearFocus();
        addComment.setText(null);
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the fragment's own window token.
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        headerView.findViewById(NorratiaUtils.getResourceId("id", "postComment")).setEnabled(true);
    }

    @Override
    public final void onCommentError(Status errorCode) {
        FragmentActivity host = getActivity();
        if (host != null) {
            // An unauthorized status shows the sign-in dialog; any other status, or null, shows
            // the generic comment error.
            if (errorCode != null && Status.ERROR_CODE_USER_NOT_AUTHORIZED.equals(errorCode))
                new SignInDialog((NorratiaActivity) host, NorratiaUtils.getString("norratiaMustSignInToComment"))
                    .show(host.getSupportFragmentManager(), null);
            else
                new MessageDialog()
                        .setTitle(NorratiaUtils.getString("norratiaErrorComment"))
                        .setMessage(NorratiaUtils.getString("norratiaCheckInternetConnection"))
                        .show(host.getSupportFragmentManager(), null);
            // The post button is re-enabled only while attached. If the fragment has no activity,
            // the button stays disabled.
            headerView.findViewById(NorratiaUtils.getResourceId("id", "postComment")).setEnabled(true);
        }
    }

    @Override
    public final void onViewIncremented() {
        // Raised by one locally once the server counts the view started in PlaybackHandler.
        videos.get(currentIndex).view_count++;
        updateVideoStats();
    }

    @Override
    public final void onCommentDeleted(CommentModel comment) {
        // Removed from the shared list and the adapter's selected ids, and the shown comment count
        // drops by one.
        comments.remove(comment);
        commentAdapter.selectedCommentIds.remove(comment.id);
        commentAdapter.notifyDataSetChanged();
        videos.get(currentIndex).comment_count--;
        updateVideoStats();
    }

    @Override
    public final void onDeleteCommentError() {
        // No dialog when detached; the comment stays in the list.
        FragmentActivity host = getActivity();
        if(host != null) {
            new MessageDialog()
                    .setTitle(NorratiaUtils.getString("norratiaCouldntDeleteComment"))
                    .setMessage(NorratiaUtils.getString("norratiaCheckInternetConnection"))
                    .show(host.getSupportFragmentManager(), "");
        }
    }

    @Override
    public final void onSuccess(FollowToggleTask task) {
        // On success the author's follower count goes up or down by one to match the action, for
        // example 10 to 11 on follow, and the following flag is set to match.
        UserModel user = videos.get(currentIndex).user;
        if (user != null) {
            if (task.getAction() == FollowAction.FOLLOW) {
                user.followers_count++;
                user.is_user_following = true;
            } else {
                user.followers_count--;
                user.is_user_following = false;
            }

            updateVideoStats();
        }
    }

    @Override
    public final void onFailure(FollowToggleTask task) {
        // Like the like failure handler, this picks the dialog title from the action and shows
        // nothing when detached.
        FragmentActivity host = getActivity();
        if(host != null) {
            String title = "";
            if (task.getAction() == FollowAction.FOLLOW)
                title = NorratiaUtils.getString("norratiaErrorFollow");
            else
                title = NorratiaUtils.getString("norratiaErrorUnfollow");
            new MessageDialog()
                    .setTitle(title)
                    .setMessage(NorratiaUtils.getString("norratiaCheckInternetConnection"))
                    .show(host.getSupportFragmentManager(), null);
        }
    }
}
