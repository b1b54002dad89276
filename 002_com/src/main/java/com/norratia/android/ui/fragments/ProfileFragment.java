/*
 * Shows a profile screen as a scrolling video list: the signed-in account's own feed when userId
 * is null, otherwise another user's feed. onCreateView inflates the list and three alternative
 * headers, then loadContent picks one header, starts a UserFetchTask and a VideoFeedTask, and
 * appends a spinner footer. The videos list is shared by the adapter and every VideoFeedTask, so
 * pages are appended into it and onPageLoaded only needs to notify the adapter. The loading,
 * endReached and nextPage fields drive paging from onScroll. Fetch failures swap in error header
 * or footer text views, and a pull-to-refresh calls reload, which tears everything down and
 * repeats the creation sequence.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norratia.android.AuthListener;
import com.norratia.android.Norratia;
import com.norratia.android.server.request.VideoFeedType;
import com.norratia.android.server.model.Status;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.social.NorratiaShare;
import com.norratia.android.social.SocialServiceRegistry;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.components.VideoListAdapter;
import com.norratia.android.ui.dialog.AlertMessageDialog;
import com.norratia.android.ui.tasks.FollowListTask;
import com.norratia.android.ui.tasks.FollowToggleTask;
import com.norratia.android.ui.tasks.PrivacyTask;
import com.norratia.android.ui.tasks.UserFetchTask;
import com.norratia.android.ui.tasks.VideoFetchTask;
import com.norratia.android.ui.tasks.VideoFeedTask;
import com.norratia.android.ui.util.ListStateListener;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.views.FollowUnfollowButton;
import com.norratia.android.ui.views.PullToRefreshListView;

import app.sdk.common.ui.BaseFragment;
import android.support.v4.app.FragmentActivity;
import app.util.NorratiaUtils;

import java.util.ArrayList;
import java.util.List;
import com.norratia.android.font.FontLoader;

public class ProfileFragment extends BaseFragment implements AuthListener, VideoFetchTask.VideoFetchListener,
        UserFetchTask.UserFetchListener, FollowToggleTask.FollowToggleListener, VideoFeedTask.VideoFeedListener,
        PrivacyTask.PrivacyListener, ListStateListener, PullToRefreshListView.PullToRefreshListener {
    /**
     * Same list object is handed to the adapter and to each VideoFeedTask; reload clears it in
     * place rather than replacing it, so both keep seeing the current contents.
     */
    List<VideoModel> videos;
    VideoListAdapter adapter;
    /**
     * True while a feed page request is outstanding; set by loadContent and onScroll, cleared only
     * by onPageLoaded.
     */
    boolean loading;
    /**
     * Once true, onScroll starts no more page requests until reload resets it; set by the last
     * page or by any feed failure.
     */
    boolean endReached;
    /**
     * Page index for the next onScroll request, reset to 0 by loadContent and advanced to page + 1
     * by onPageLoaded.
     */
    int nextPage;
    /**
     * Null selects the own-account feed and headers; any other value selects the USER feed for
     * that id.
     */
    private String userId;
    private boolean itemClicksDisabled;
    /**
     * Task references are kept so a newer request, and onDestroy, can cancel the previous one.
     */
    private UserFetchTask userTask;
    private VideoFeedTask videoTask;
    private View profileHeader;
    private View signInHeader;
    private View otherProfileHeader;
    private FrameLayout loadingFooter;
    PullToRefreshListView listView;
    /**
     * Error views are created by the failure callbacks only, so they stay null until a fetch
     * fails.
     */
    private TextView errorHeader;
    private TextView errorFooter;

    /**
     * Leaves userId null, so this instance always shows the signed-in account.
     */
    public ProfileFragment() {
        this.videos = new ArrayList<VideoModel>();
        this.loading = false;
        this.endReached = false;
        this.nextPage = 0;
        this.userId = null;
        this.itemClicksDisabled = false;
    }

    /**
     * A null argument, or the signed-in user's own id, ends with userId null and the own-account
     * layout.
     */
    public ProfileFragment(final String userId) {
        this.videos = new ArrayList<VideoModel>();
        this.loading = false;
        this.endReached = false;
        this.nextPage = 0;
        this.userId = null;
        this.itemClicksDisabled = false;
        this.userId = userId;
        // The signed-in user's own profile is shown through the account feed
        if (this.userId != null && this.userId.equals(NorratiaShare.getUserId())) {
            this.userId = null;
        }
    }

    /**
     * Headers and the loading footer are added by loadContent before setUpListView attaches the
     * adapter; the header setup methods run last because they bind views that already exist. The
     * fragment is registered with the auth center here and unregistered in onDestroy.
     */
    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_list"), viewGroup, false);
        this.listView = (PullToRefreshListView) inflate.findViewById(NorratiaUtils.getResourceId("id", "list"));
        this.signInHeader = layoutInflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_header_signin"), (ViewGroup) null, false);
        this.profileHeader = layoutInflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_header_profile_details"), (ViewGroup) null, false);
        this.otherProfileHeader = layoutInflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_header_other_details"), (ViewGroup) null, false);
        Norratia.getAuthCenter().addListener(this);
        this.loadContent();
        this.setUpListView();
        this.setUpSignInHeader();
        this.setUpProfileHeader();
        this.setUpOtherProfileHeader();
        return inflate;
    }

    /**
     * Unregisters from the auth center and cancels any running fetches with interruption allowed,
     * so their callbacks do not target a destroyed fragment.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        Norratia.getAuthCenter().removeListener(this);
        if (this.userTask != null) {
            this.userTask.cancel(true);
        }
        if (this.videoTask != null) {
            this.videoTask.cancel(true);
        }
    }

    /**
     * Builds a fresh adapter over the shared videos list each time it is called, including from
     * reload, and installs the paging and click handlers.
     */
    private void setUpListView() {
        // The flag given to the adapter is true only for the own-account view while the service
        // reports a login; viewing another user or being signed out gives false.
        final boolean left = this.userId == null && SocialServiceRegistry.getService(SocialServiceRegistry.ServiceType.NORRATIA).isLoggedIn();
        this.adapter = new VideoListAdapter(this.getHostActivity(), 0, this.videos, left, this, this);
        this.listView.setAdapter(this.adapter);
        this.listView.setPullToRefreshListener(this);
        this.listView.setMaxPullDistance(NorratiaUtils.getDimenPixelSize("norratiaRefreshMaxOverscroll"));
        // The scroll listener is the only place later pages are requested; the first page is
        // started by loadContent.
        this.listView.setOnScrollListener((AbsListView.OnScrollListener) new AbsListView.OnScrollListener() {
            public final void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
            }

            // totalItemCount includes headers and footers, e.g. 1 header, 10 videos and the
            // spinner footer give 12, so with firstVisibleItem 5 and visibleItemCount 7 the sum is
            // 12 and the next page is requested. A list shorter than the screen matches at once,
            // which the loading flag guards until the first page arrives.
            public final void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Load the next page once the end of the list becomes visible
                if (!ProfileFragment.this.loading && firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (!ProfileFragment.this.endReached) {
                        // Set before the task starts so further onScroll calls during this fetch
                        // are ignored; it is cleared only in onPageLoaded.
                        ProfileFragment.this.loading = true;
                        // Both branches use the RECENT sort with the current nextPage; only the
                        // feed type and the user id differ.
                        if (ProfileFragment.this.userId == null) {
                            if (ProfileFragment.this.videoTask != null) {
                                ProfileFragment.this.videoTask.cancel(true);
                            }
                            (ProfileFragment.this.videoTask = new VideoFeedTask(ProfileFragment.this.videos, ProfileFragment.this, VideoFeedTask.VideoFeedType.ACCOUNT, null, VideoFeedType.RECENT, ProfileFragment.this.nextPage)).execute(new Void[0]);
                        } else {
                            if (ProfileFragment.this.videoTask != null) {
                                ProfileFragment.this.videoTask.cancel(true);
                            }
                            (ProfileFragment.this.videoTask = new VideoFeedTask(ProfileFragment.this.videos, ProfileFragment.this, VideoFeedTask.VideoFeedType.USER, ProfileFragment.this.userId, VideoFeedType.RECENT, ProfileFragment.this.nextPage)).execute(new Void[0]);
                        }
                    }
                }
            }
        });
        // Taps on videos open a watch screen holding just that one video.
        this.listView.setOnItemClickListener((AdapterView.OnItemClickListener) new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                if (ProfileFragment.this.itemClicksDisabled) {
                    return;
                }
                // ListView positions count the header rows, so they are subtracted; with one
                // header, position 3 maps to video index 2.
                final VideoModel video = ProfileFragment.this.adapter.getVideo(position - ProfileFragment.this.listView.getHeaderViewsCount());
                // The null check skips taps that the adapter maps to no video.
                if (video != null) {
                    // Further clicks are ignored until updateLayout is called, which keeps a
                    // quick double tap from opening two watch screens.
                    ProfileFragment.this.itemClicksDisabled = true;
                    final ArrayList<VideoModel> list = new ArrayList<VideoModel>();
                    list.add(video);
                    ((NorratiaActivity) ProfileFragment.this.getHostActivity()).getTabFragmentManager().pushToCurrentTab(new WatchFragment(list, false, 0));
                }
            }
        });
    }

    /**
     * Binds the signed-out header: buttons push the create-profile, sign-in and settings screens
     * onto the current tab.
     */
    private void setUpSignInHeader() {
        final Button button = (Button) this.signInHeader.findViewById(NorratiaUtils.getResourceId("id", "createProfile"));
        final Button signInButton = (Button) this.signInHeader.findViewById(NorratiaUtils.getResourceId("id", "signIn"));
        // When the loader returns null the default typeface remains on these views.
        final Typeface typeface = FontLoader.loadProximaNova(FontLoader.FontWeight.REGULAR);
        if (typeface != null) {
            button.setTypeface(typeface);
            signInButton.setTypeface(typeface);
            ((TextView) this.signInHeader.findViewById(NorratiaUtils.getResourceId("id", "videosCount"))).setTypeface(typeface);
        }
        button.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                ((NorratiaActivity) ProfileFragment.this.getHostActivity()).getTabFragmentManager().pushToCurrentTab(new CreateProfileFragment());
            }
        });
        signInButton.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                ((NorratiaActivity) ProfileFragment.this.getHostActivity()).getTabFragmentManager().pushToCurrentTab(new SignInFragment());
            }
        });
        ((ImageView) this.signInHeader.findViewById(NorratiaUtils.getResourceId("id", "profileSettings"))).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                ((NorratiaActivity) ProfileFragment.this.getHostActivity()).getTabFragmentManager().pushToCurrentTab(new ProfileSettingsFragment());
            }
        });
        // Starts the count at 0 until onPageLoaded reports the server total.
        this.setVideosCount(0);
    }

    /**
     * Binds the own-profile header; its follower and following containers open follow lists for
     * the signed-in user.
     */
    private void setUpProfileHeader() {
        final Typeface typeface = FontLoader.loadProximaNova(FontLoader.FontWeight.REGULAR);
        if (typeface != null) {
            ((TextView) this.profileHeader.findViewById(NorratiaUtils.getResourceId("id", "username"))).setTypeface(typeface);
            ((TextView) this.profileHeader.findViewById(NorratiaUtils.getResourceId("id", "videosCount"))).setTypeface(typeface);
            ((TextView) this.profileHeader.findViewById(NorratiaUtils.getResourceId("id", "followersCount"))).setTypeface(typeface);
            ((TextView) this.profileHeader.findViewById(NorratiaUtils.getResourceId("id", "followingCount"))).setTypeface(typeface);
        }
        // The id is read once here and captured by both click listeners, so a later change of
        // signed-in user takes effect only after the next reload rebinds them.
        final String userId = NorratiaShare.getUserId();
        ((ImageView) this.profileHeader.findViewById(NorratiaUtils.getResourceId("id", "profileSettings"))).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                ((NorratiaActivity) ProfileFragment.this.getHostActivity()).getTabFragmentManager().pushToCurrentTab(new ProfileSettingsFragment());
            }
        });
        ((LinearLayout) this.profileHeader.findViewById(NorratiaUtils.getResourceId("id", "followersCountContainer"))).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                ((NorratiaActivity) ProfileFragment.this.getHostActivity()).getTabFragmentManager().pushToCurrentTab(new FollowListFragment(userId, FollowListTask.FollowListType.FOLLOWERS));
            }
        });
        ((LinearLayout) this.profileHeader.findViewById(NorratiaUtils.getResourceId("id", "followingCountContainer"))).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                ((NorratiaActivity) ProfileFragment.this.getHostActivity()).getTabFragmentManager().pushToCurrentTab(new FollowListFragment(userId, FollowListTask.FollowListType.FOLLOWING));
            }
        });
        // Counts show 0 until onSuccess delivers the fetched user.
        this.setFollowCounts(0, 0);
        // The username text in this header is written only by onUsernameUpdate, never by
        // onSuccess.
        SocialServiceRegistry.getService(SocialServiceRegistry.ServiceType.NORRATIA).fetchUsername();
    }

    /**
     * Binds the other-user header; unlike the own header, its listeners read this.userId at click
     * time.
     */
    private void setUpOtherProfileHeader() {
        final Typeface typeface = FontLoader.loadProximaNova(FontLoader.FontWeight.REGULAR);
        if (typeface != null) {
            ((TextView) this.otherProfileHeader.findViewById(NorratiaUtils.getResourceId("id", "username"))).setTypeface(typeface);
            ((TextView) this.otherProfileHeader.findViewById(NorratiaUtils.getResourceId("id", "videosCount"))).setTypeface(typeface);
            ((TextView) this.otherProfileHeader.findViewById(NorratiaUtils.getResourceId("id", "followersCount"))).setTypeface(typeface);
            ((TextView) this.otherProfileHeader.findViewById(NorratiaUtils.getResourceId("id", "followingCount"))).setTypeface(typeface);
        }
        ((LinearLayout) this.otherProfileHeader.findViewById(NorratiaUtils.getResourceId("id", "followersCountContainer"))).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                ((NorratiaActivity) ProfileFragment.this.getHostActivity()).getTabFragmentManager().pushToCurrentTab(new FollowListFragment(ProfileFragment.this.userId, FollowListTask.FollowListType.FOLLOWERS));
            }
        });
        ((LinearLayout) this.otherProfileHeader.findViewById(NorratiaUtils.getResourceId("id", "followingCountContainer"))).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                ((NorratiaActivity) ProfileFragment.this.getHostActivity()).getTabFragmentManager().pushToCurrentTab(new FollowListFragment(ProfileFragment.this.userId, FollowListTask.FollowListType.FOLLOWING));
            }
        });
        this.setFollowCounts(0, 0);
    }

    /**
     * Chooses the header and starts the first fetches; the own branch with no stored id shows the
     * sign-in header and fetches no user, but still requests the account feed.
     */
    private void loadContent() {
        if (this.userId == null) {
            final String userId = NorratiaShare.getUserId();
            // An empty id is treated the same as a missing one, i.e. as signed out.
            if (userId != null && userId.length() != 0) {
                this.listView.addHeaderView(this.profileHeader);
                if (this.userTask != null) {
                    this.userTask.cancel(true);
                }
                (this.userTask = new UserFetchTask(this, userId)).execute(new Void[0]);
            } else {
                this.listView.addHeaderView(this.signInHeader);
            }
            // Set before the first page task so onScroll does not start a duplicate request while
            // it runs.
            this.loading = true;
            if (this.videoTask != null) {
                this.videoTask.cancel(true);
            }
            // The page is reset so the first request starts from the newest videos rather than
            // continuing an earlier page.
            this.nextPage = 0;
            (this.videoTask = new VideoFeedTask(this.videos, this, VideoFeedTask.VideoFeedType.ACCOUNT, null, VideoFeedType.RECENT, this.nextPage)).execute(new Void[0]);
        } else {
            this.listView.addHeaderView(this.otherProfileHeader);
            if (this.userTask != null) {
                this.userTask.cancel(true);
            }
            (this.userTask = new UserFetchTask(this, this.userId)).execute(new Void[0]);
            this.loading = true;
            if (this.videoTask != null) {
                this.videoTask.cancel(true);
            }
            this.nextPage = 0;
            (this.videoTask = new VideoFeedTask(this.videos, this, VideoFeedTask.VideoFeedType.USER, this.userId, VideoFeedType.RECENT, this.nextPage)).execute(new Void[0]);
        }
        (this.loadingFooter = new FrameLayout(this.getHostActivity())).setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, 17));
        this.loadingFooter.setPadding(0, NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"), 0, NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"));
        TabBuilder.showProgress(this.loadingFooter);
        // The footer stays until onPageLoaded reaches the end or onFailure removes it.
        this.listView.addFooterView(this.loadingFooter);
    }

    /**
     * Writes the count into all three headers whichever is attached, with the label pluralised for
     * the same count, e.g. 1 selects the singular form.
     */
    private void setVideosCount(final int count) {
        ((TextView) this.profileHeader.findViewById(NorratiaUtils.getResourceId("id", "videosCount"))).setText((CharSequence) Integer.toString(count));
        ((TextView) this.profileHeader.findViewById(NorratiaUtils.getResourceId("id", "videosText"))).setText((CharSequence) NorratiaUtils.getQuantityString("norratiaVideosSansCount", count, count));
        ((TextView) this.signInHeader.findViewById(NorratiaUtils.getResourceId("id", "videosCount"))).setText((CharSequence) Integer.toString(count));
        ((TextView) this.signInHeader.findViewById(NorratiaUtils.getResourceId("id", "videosText"))).setText((CharSequence) NorratiaUtils.getQuantityString("norratiaVideosSansCount", count, count));
        ((TextView) this.otherProfileHeader.findViewById(NorratiaUtils.getResourceId("id", "videosCount"))).setText((CharSequence) Integer.toString(count));
        ((TextView) this.otherProfileHeader.findViewById(NorratiaUtils.getResourceId("id", "videosText"))).setText((CharSequence) NorratiaUtils.getQuantityString("norratiaVideosSansCount", count, count));
    }

    /**
     * Updates only the own and other-user headers; the sign-in header has no follow counts here.
     * The following label is left unchanged, only its number is written.
     */
    private void setFollowCounts(final int followers, final int following) {
        ((TextView) this.profileHeader.findViewById(NorratiaUtils.getResourceId("id", "followersCount"))).setText((CharSequence) Integer.toString(followers));
        ((TextView) this.profileHeader.findViewById(NorratiaUtils.getResourceId("id", "followersText"))).setText((CharSequence) NorratiaUtils.getQuantityString("norratiaFollowersSansCount", followers, followers));
        ((TextView) this.profileHeader.findViewById(NorratiaUtils.getResourceId("id", "followingCount"))).setText((CharSequence) Integer.toString(following));
        ((TextView) this.otherProfileHeader.findViewById(NorratiaUtils.getResourceId("id", "followersCount"))).setText((CharSequence) Integer.toString(followers));
        ((TextView) this.otherProfileHeader.findViewById(NorratiaUtils.getResourceId("id", "followersText"))).setText((CharSequence) NorratiaUtils.getQuantityString("norratiaFollowersSansCount", followers, followers));
        ((TextView) this.otherProfileHeader.findViewById(NorratiaUtils.getResourceId("id", "followingCount"))).setText((CharSequence) Integer.toString(following));
    }

    /**
     * Clears the list and all headers and footers, then rebuilds everything in the same order as
     * onCreateView. endReached is reset here, while loading and nextPage are reset inside
     * loadContent.
     */
    public void reload() {
        // In-place clear keeps the adapter's list the same object the new tasks will fill.
        this.videos.clear();
        this.adapter.notifyDataSetChanged();
        this.endReached = false;
        // All possible headers and footers are removed because the fragment does not record which
        // ones are attached.
        this.listView.removeHeaderView(this.signInHeader);
        this.listView.removeHeaderView(this.profileHeader);
        this.listView.removeHeaderView(this.otherProfileHeader);
        this.listView.removeHeaderView(this.errorHeader);
        this.listView.removeFooterView(this.loadingFooter);
        this.listView.removeFooterView(this.errorFooter);
        // Same order as onCreateView, so headers and footer are in place before the new adapter is
        // set.
        this.loadContent();
        this.setUpListView();
        this.setUpSignInHeader();
        this.setUpProfileHeader();
        this.setUpOtherProfileHeader();
    }

    /**
     * Auth changes trigger nothing here; the screen only changes on reload.
     */
    @Override
    public void onAuthChange(final String serviceName, final boolean authenticated) {
    }

    /**
     * Updates the own-profile username only when the update names the NORRATIA service; other
     * service names are ignored.
     */
    @Override
    public void onUsernameUpdate(final String name) {
        if (name.equals(SocialServiceRegistry.getService(SocialServiceRegistry.ServiceType.NORRATIA).getName())) {
            final String username = SocialServiceRegistry.getService(SocialServiceRegistry.ServiceType.NORRATIA).getUsername();
            final TextView textView = (TextView) this.profileHeader.findViewById(NorratiaUtils.getResourceId("id", "username"));
            textView.setText((CharSequence) username);
        }
    }

    /**
     * Refresh is disabled until onPageLoaded or a failure callback re-enables it, so a second pull
     * cannot start another reload while one runs.
     */
    @Override
    public void onRefresh(final PullToRefreshListView pullToRefreshListView) {
        this.listView.setRefreshable(false);
        this.reload();
    }

    /**
     * Only RECENT results update state; any other sort is ignored and leaves loading set.
     */
    @Override
    public final void onPageLoaded(final VideoFeedTask videoFeedTask, final int page, final int lastPage, final int totalCount) {
        switch (videoFeedTask.sort) {
            case RECENT: {
                this.adapter.notifyDataSetChanged();
                this.listView.setRefreshable(true);
                this.loading = false;
                // A page ends the feed when the list already holds the server's total or it was the
                // last page; e.g. 20 loaded of 20 total stops paging even if more pages are
                // reported. Removing the footer here is what hides the spinner for good.
                if (this.videos.size() >= totalCount || page >= lastPage) {
                    this.endReached = true;
                    this.listView.removeFooterView(this.loadingFooter);
                }
                // E.g. page 0 loaded sets nextPage to 1 for the next scroll-triggered request.
                this.nextPage = page + 1;
                // The header shows the server's total rather than the number of videos loaded so
                // far.
                this.setVideosCount(totalCount);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Feed failure: stops paging and replaces the spinner with an error message footer.
     */
    @Override
    public final void onFailure(final int page, final Status statusModel) {
        Norratia.Logger.verbose("Something when wrong when fetching profile video feed.");
        if (statusModel != null) {
            Norratia.Logger.verbose("  code: " + statusModel.status_code);
            Norratia.Logger.verbose("  reason: " + statusModel.status_reason);
        }
        // Paging stops without clearing loading; only a pull-to-refresh starts fetching again.
        this.endReached = true;
        this.listView.removeFooterView(this.loadingFooter);
        // Any earlier error footer is removed first so at most one is attached.
        this.listView.removeFooterView(this.errorFooter);
        // Re-enabled so the user can pull to retry.
        this.listView.setRefreshable(true);
        (this.errorFooter = new TextView(this.getHostActivity())).setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, 17));
        this.errorFooter.setPadding(NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"), NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"), NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"), NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"));
        this.errorFooter.setGravity(Gravity.CENTER);
        this.errorFooter.setText((CharSequence) NorratiaUtils.getString("norratiaErrorRetrievingFeed"));
        this.errorFooter.setTextColor(Color.BLACK);
        this.listView.addFooterView(this.errorFooter);
    }

    /**
     * A null model changes nothing; otherwise follow counts go to both headers, while username and
     * follow button are set on the other-user header only.
     */
    @Override
    public final void onSuccess(final UserModel userModel) {
        if (userModel != null) {
            this.setFollowCounts(userModel.followers_count, userModel.following_count);
            ((TextView) this.otherProfileHeader.findViewById(NorratiaUtils.getResourceId("id", "username"))).setText((CharSequence) userModel.username);
            final FollowUnfollowButton followUnfollowButton = (FollowUnfollowButton) this.otherProfileHeader.findViewById(NorratiaUtils.getResourceId("id", "followUnfollow"));
            // Follow toggle outcomes from the button come back to this fragment's onSuccess and
            // onFailure for FollowToggleTask.
            followUnfollowButton.setFollowUnfollowTaskListener(this);
            followUnfollowButton.setUser(userModel);
        }
    }

    /**
     * User fetch failure: an invalid-token status also logs the service out before the error
     * header is shown.
     */
    @Override
    public final void onFailure(final Status statusModel) {
        if (Status.ERROR_INVALID_USER_TOKEN.equals(statusModel)) {
            SocialServiceRegistry.getService(SocialServiceRegistry.ServiceType.NORRATIA).logout();
        }
        // The sign-in, own-profile and any earlier error header are removed; the other-user header
        // is not, so it stays above the error text.
        this.listView.removeHeaderView(this.signInHeader);
        this.listView.removeHeaderView(this.profileHeader);
        this.listView.removeHeaderView(this.errorHeader);
        this.listView.setRefreshable(true);
        (this.errorHeader = new TextView(this.getHostActivity())).setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, 17));
        this.errorHeader.setPadding(NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"), NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"), NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"), NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"));
        this.errorHeader.setGravity(Gravity.CENTER);
        this.errorHeader.setText((CharSequence) NorratiaUtils.getString("norratiaErrorRetrievingUserInfo"));
        this.errorHeader.setTextColor(Color.BLACK);
        this.listView.addHeaderView(this.errorHeader);
    }

    /**
     * Applies the requested privacy level to the model and redraws its row only if the flag
     * actually changed.
     */
    @Override
    public final void onVideoPrivacyChanged(final PrivacyTask privacyTask, final VideoModel videoModel) {
        // The old value is kept so an unchanged flag skips the redraw.
        final boolean user_private = videoModel.user_private;
        if (privacyTask.level == PrivacyTask.PrivacyLevel.PRIVATE) {
            videoModel.user_private = true;
        } else {
            videoModel.user_private = false;
        }
        if (user_private != videoModel.user_private) {
            // Rebind the visible rows showing this video
            final VideoModel changedVideo = videoModel;
            final ProfileFragment profileFragment = ProfileFragment.this;
            final int firstVisiblePosition = profileFragment.listView.getFirstVisiblePosition();
            // Positions here are absolute list positions including headers, so getItemAtPosition
            // and getChildAt line up; e.g. with first visible 4, position 6 is child 2.
            for (int lastVisiblePosition = profileFragment.listView.getLastVisiblePosition(), i = firstVisiblePosition; i <= lastVisiblePosition; ++i) {
                // Identity comparison, so only this exact model object is matched.
                if (changedVideo == profileFragment.listView.getItemAtPosition(i)) {
                    final View child = profileFragment.listView.getChildAt(i - firstVisiblePosition);
                    // Passing the existing child as convertView lets the adapter rebind that row
                    // in place without a full notifyDataSetChanged.
                    profileFragment.listView.getAdapter().getView(i, child, (ViewGroup) profileFragment.listView);
                }
            }
        }
    }

    /**
     * Shows an alert only while attached to an activity; the title depends on which privacy level
     * failed to apply.
     */
    @Override
    public final void onPrivacyError(final PrivacyTask privacyTask) {
        final FragmentActivity hostActivity = this.getHostActivity();
        if (hostActivity != null) {
            String title;
            if (privacyTask.level == PrivacyTask.PrivacyLevel.PRIVATE) {
                title = NorratiaUtils.getString("norratiaMakeVideoPrivateError");
            } else {
                title = NorratiaUtils.getString("norratiaMakeVideoPublicError");
            }
            new AlertMessageDialog().setTitle(title).setMessage(NorratiaUtils.getString("norratiaCheckInternetConnection")).show(hostActivity.getSupportFragmentManager(), "");
        }
    }

    /**
     * remove matches by equals; the adapter is notified only when a video was actually removed,
     * and the header count is not changed.
     */
    @Override
    public final void onSuccess(final VideoModel videoModel) {
        if (this.videos.remove(videoModel)) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the delete-error alert only when attached to an activity.
     */
    @Override
    public final void onFailure(final VideoModel videoModel, final Status statusModel) {
        final FragmentActivity hostActivity = this.getHostActivity();
        if (hostActivity != null) {
            new AlertMessageDialog().setTitle(NorratiaUtils.getString("norratiaCouldntDeleteVideo")).setMessage(NorratiaUtils.getString("norratiaCheckInternetConnection")).show(hostActivity.getSupportFragmentManager(), "");
        }
    }

    /**
     * A successful toggle needs no work here.
     */
    @Override
    public final void onSuccess(final FollowToggleTask followTask) {
    }

    /**
     * The title reflects the attempted action, follow or unfollow; no alert when detached.
     */
    @Override
    public final void onFailure(final FollowToggleTask followTask) {
        final FragmentActivity hostActivity = this.getHostActivity();
        if (hostActivity != null) {
            String title;
            if (followTask.getAction() == FollowToggleTask.FollowAction.FOLLOW) {
                title = NorratiaUtils.getString("norratiaErrorFollow");
            } else {
                title = NorratiaUtils.getString("norratiaErrorUnfollow");
            }
            new AlertMessageDialog().setTitle(title).setMessage(NorratiaUtils.getString("norratiaCheckInternetConnection")).show(hostActivity.getSupportFragmentManager(), null);
        }
    }

    /**
     * The only place that re-enables item clicks after a tap opened a watch screen; it also
     * redraws all rows.
     */
    @Override
    public final void updateLayout() {
        this.itemClicksDisabled = false;
        this.adapter.notifyDataSetChanged();
    }

}
