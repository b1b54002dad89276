/*
 * Shows a user's profile as a pull-to-refresh list of that user's recent videos, topped by one of
 * three headers: a sign-in prompt, the signed-in user's own details, or another user's details.
 * setupFeed picks the header, starts a UserFetchTask and a VideoFeedTask for page 0, and adds a
 * spinner footer; the scroll listener then asks for each following page. Results come back through
 * the listener callbacks, which refresh the adapter, the header counts and the footer. The shared
 * videos list and the loading, endReached and lastPage flags tie the paging steps together.
 * reload() clears this state and repeats the same setup sequence that onCreateView runs.
 */
package com.norratia.android.ui.account;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norratia.android.AuthListener;
import com.norratia.android.Norratia;
import com.norratia.android.font.FontLoader;
import com.norratia.android.server.model.Status;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.server.request.VideoFeedType;
import com.norratia.android.social.SocialServiceRegistry;
import com.norratia.android.social.NorratiaShare;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.adapters.VideoFeedAdapter;
import com.norratia.android.ui.dialog.MessageDialog;
import com.norratia.android.ui.status.TabBuilder;
import com.norratia.android.ui.util.ListStateListener;
import com.norratia.android.ui.tasks.PrivacyTask;
import com.norratia.android.ui.tasks.FollowListTask;
import com.norratia.android.ui.tasks.FollowToggleTask;
import com.norratia.android.ui.tasks.UserFetchTask;
import com.norratia.android.ui.tasks.VideoFeedTask;
import com.norratia.android.ui.tasks.VideoFetchTask;
import com.norratia.android.ui.views.FollowUnfollowButton;
import com.norratia.android.ui.views.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import app.util.NorratiaUtils;

/**
 * A null userName means the signed-in account (or the sign-in prompt); a non-null one means
 * another user's profile, and every branch in the class switches on that.
 */
public class ProfileFeedFragment extends Fragment implements AuthListener, VideoFetchTask.VideoFetchListener, UserFetchTask.UserFetchListener, FollowToggleTask.FollowToggleListener, VideoFeedTask.VideoFeedListener, PrivacyTask.PrivacyListener, ListStateListener, PullToRefreshListView.PullToRefreshListener
{
    /**
     * Package-private, like adapter, videos and the paging flags, so code in the same package can
     * reach them directly.
     */
    PullToRefreshListView listView;
    VideoFeedAdapter      adapter;

    private View       signInHeader;
    private View       profileHeader;
    private View       otherHeader;
    private FrameLayout      footerLayout;
    private TextView         errorHeader;
    private TextView         errorFooter;
    /**
     * This single list is handed by reference to the adapter and to every VideoFeedTask, so pages
     * loaded by a task show up once notifyDataSetChanged runs.
     */
    List<VideoModel> videos = new ArrayList<VideoModel>();
    /**
     * Stays true while a feed page is being fetched, so onScroll does not start a second request
     * for the same page.
     */
    boolean loading = false;
    /**
     * Once set, onScroll stops requesting pages; it is set by the last page arriving or by a feed
     * failure.
     */
    boolean endReached = false;
    /**
     * Highest page number loaded so far; -1 means none, so the next page to request is lastPage +
     * 1, starting at 0.
     */
    int lastPage = -1;
    private String           userName                    = null;
    /**
     * Set when a video row is opened and cleared only in updateLayout, so taps in between are
     * ignored.
     */
    private boolean          itemClickBlocked            = false;
    /**
     * At most one of each task is kept; each place that starts a new one first cancels the one
     * held here.
     */
    private UserFetchTask profileTask;
    private VideoFeedTask    feedTask;

    public ProfileFeedFragment() { }

    public ProfileFeedFragment(String userName)
    {
        this.userName = userName;
        // A profile whose id matches the signed-in user is shown as the own-account view, so the
        // ACCOUNT feed and the own-profile header are used instead of the USER feed.
        if (this.userName != null && this.userName.equals(NorratiaShare.getUserId()))
        {
            // Viewing my own profile, pre-set to null because of current user.
            this.userName = null;
        }
    }

    // Creates the fragment's view.
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Resources are looked up by name at runtime through NorratiaUtils rather than through
        // generated R constants.
        View v = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_list"), container, false);
        listView = (PullToRefreshListView) v.findViewById(NorratiaUtils.getResourceId("id", "list"));

        // All three headers are always inflated, even though only one is added to the list,
        // because updateVideoCounts and updateFollowCounts write into all of them.
        signInHeader = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_header_signin"), null, false);
        profileHeader = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_header_profile_details"), null, false);
        otherHeader = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_header_other_details"), null, false);

        // The listener added here is removed in onDestroyView(), which also cancels both pending tasks so they
        // cannot report into a destroyed view.
        Norratia.getAuthCenter().addListener(this);
        // setupFeed runs before setupList so header and footer views are added before setAdapter;
        // older ListView versions reject addHeaderView after an adapter is set.
        setupFeed();
        setupList();
        setupSignInHeader();
        setupProfileHeader();
        setupOtherHeader();

        return v;
    }

    // Called when the fragment's view is destroyed.
    @Override
    public final void onDestroyView()
    {
        super.onDestroyView();
        Norratia.getAuthCenter().removeListener(this);
        // Both tasks report back to this fragment, so they are cancelled here to keep callbacks
        // from touching views that are gone.
        if (profileTask != null)
            profileTask.cancel(true);
        if (feedTask != null)
            feedTask.cancel(true);
    }

    // List stuff //

    private void setupList()
    {
        // Only the own-account view of a logged-in user counts as "my profile"; the adapter is
        // told this flag when it is built.
        boolean isMyProfile = userName == null && SocialServiceRegistry.getService(SocialServiceRegistry.ServiceType.NORRATIA).isLoggedIn();
        adapter = new VideoFeedAdapter(getActivity(), 0, videos, isMyProfile, this, this);
        listView.setAdapter(adapter);
        listView.setPullToRefreshListener(this);
        listView.setMaxPullDistance(NorratiaUtils.getDimenPixelSize("norratiaRefreshMaxOverscroll"));
        // reload() calls setupList again, so this listener and the adapter are replaced on every
        // reload.
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public final void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // load more only if reached bottom
                if (!loading && firstVisibleItem + visibleItemCount == totalItemCount && !endReached)
                {
                    loading = true;
                    if (userName == null)
                    {
                        // Page requests follow the same split as setupFeed: the ACCOUNT feed for
                        // the own profile, the USER feed for a named user.
                        if (feedTask != null)
                            feedTask.cancel(true);
                        // lastPage + 1 asks for the page after the highest one seen; after page 0
                        // has loaded this is 1.
                        feedTask = new VideoFeedTask(videos, ProfileFeedFragment.this, VideoFeedTask.VideoFeedType.ACCOUNT, null, VideoFeedType.RECENT, lastPage + 1);
                        feedTask.execute();
                    }
                    else
                    {
                        if (feedTask != null)
                            feedTask.cancel(true);
                        feedTask = new VideoFeedTask(videos, ProfileFeedFragment.this, VideoFeedTask.VideoFeedType.USER, userName, VideoFeedType.RECENT, lastPage + 1);
                        feedTask.execute();
                    }
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (itemClickBlocked)
                {
                    return;
                }

                // Click positions count the header rows, so they are subtracted first; with one
                // header, position 3 maps to video index 2.
                VideoModel model = adapter.getVideo(position - listView.getHeaderViewsCount());

                // A null model, such as for a footer row, opens nothing and leaves clicks
                // unblocked.
                if (model != null)
                {
                    // Further item clicks are ignored from here until updateLayout clears
                    // this flag, so repeated taps don't push several watch fragments.
                    itemClickBlocked = true;
                    // The watch screen receives a one-item list holding just the tapped video.
                    ArrayList<VideoModel> list = new ArrayList<VideoModel>();
                    list.add(model);
                    VideoWatchFragment watchFragment = new VideoWatchFragment(list, false, 0);
                    ((NorratiaActivity) getActivity()).getTabFragmentManager().pushToCurrentTab(watchFragment);
                }
            }
        });
    }

    private void setupSignInHeader()
    {
        Button createProfile = (Button) signInHeader.findViewById(NorratiaUtils.getResourceId("id", "createProfile"));
        Button signIn = (Button) signInHeader.findViewById(NorratiaUtils.getResourceId("id", "signIn"));
        // Fonts are applied only when the typeface loads; otherwise the layout's default font
        // stays.
        Typeface type = FontLoader.loadProximaNova(FontLoader.FontWeight.REGULAR);
        if (type != null)
        {
            createProfile.setTypeface(type);
            signIn.setTypeface(type);
            ((TextView) signInHeader.findViewById(NorratiaUtils.getResourceId("id", "videosCount"))).setTypeface(type);
        }
        createProfile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                ((NorratiaActivity) getActivity()).getTabFragmentManager().pushToCurrentTab(new CreateProfileFragment());
            }
        });
        signIn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                ((NorratiaActivity) getActivity()).getTabFragmentManager().pushToCurrentTab(new SignInFragment());
            }
        });
        ImageView settings = (ImageView) signInHeader.findViewById(NorratiaUtils.getResourceId("id", "profileSettings"));
        settings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                ((NorratiaActivity) getActivity()).getTabFragmentManager().pushToCurrentTab(new ProfileSettingsFragment());
            }
        });
        // Resets every header's video count to 0 until the first page reports the real total.
        updateVideoCounts(0);
    }

    private void setupProfileHeader()
    {
        Typeface type = FontLoader.loadProximaNova(FontLoader.FontWeight.REGULAR);
        if (type != null)
        {
            ((TextView) profileHeader.findViewById(NorratiaUtils.getResourceId("id", "username"))).setTypeface(type);
            ((TextView) profileHeader.findViewById(NorratiaUtils.getResourceId("id", "videosCount"))).setTypeface(type);
            ((TextView) profileHeader.findViewById(NorratiaUtils.getResourceId("id", "followersCount"))).setTypeface(type);
            ((TextView) profileHeader.findViewById(NorratiaUtils.getResourceId("id", "followingCount"))).setTypeface(type);
        }
        // The user id is captured once here, so the follower and following screens opened from
        // this header use the id present at setup time.
        final String userId = NorratiaShare.getUserId();
        ImageView settings = (ImageView) profileHeader.findViewById(NorratiaUtils.getResourceId("id", "profileSettings"));
        settings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                ((NorratiaActivity) getActivity()).getTabFragmentManager().pushToCurrentTab(new ProfileSettingsFragment());
            }
        });
        LinearLayout followers = (LinearLayout) profileHeader.findViewById(NorratiaUtils.getResourceId("id", "followersCountContainer"));
        followers.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                ((NorratiaActivity) getActivity()).getTabFragmentManager().pushToCurrentTab(new FollowListFragment(userId, FollowListTask.FollowListType.FOLLOWERS));
            }
        });
        LinearLayout following = (LinearLayout) profileHeader.findViewById(NorratiaUtils.getResourceId("id", "followingCountContainer"));
        following.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                ((NorratiaActivity) getActivity()).getTabFragmentManager().pushToCurrentTab(new FollowListFragment(userId, FollowListTask.FollowListType.FOLLOWING));
            }
        });
        // Starts all follow counts at 0 until a UserFetchTask success supplies real numbers.
        updateFollowCounts(0, 0);
        // Asks the service for the current username; onUsernameUpdate is the method here that
        // writes a name into this header.
        SocialServiceRegistry.getService(SocialServiceRegistry.ServiceType.NORRATIA).fetchUsername();
    }

    private void setupOtherHeader()
    {
        Typeface type = FontLoader.loadProximaNova(FontLoader.FontWeight.REGULAR);
        if (type != null)
        {
            ((TextView) otherHeader.findViewById(NorratiaUtils.getResourceId("id", "username"))).setTypeface(type);
            ((TextView) otherHeader.findViewById(NorratiaUtils.getResourceId("id", "videosCount"))).setTypeface(type);
            ((TextView) otherHeader.findViewById(NorratiaUtils.getResourceId("id", "followersCount"))).setTypeface(type);
            ((TextView) otherHeader.findViewById(NorratiaUtils.getResourceId("id", "followingCount"))).setTypeface(type);
        }
        LinearLayout followers = (LinearLayout) otherHeader.findViewById(NorratiaUtils.getResourceId("id", "followersCountContainer"));
        followers.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                ((NorratiaActivity) getActivity()).getTabFragmentManager()
                        .pushToCurrentTab(new FollowListFragment(userName, FollowListTask.FollowListType.FOLLOWERS));
            }
        });
        LinearLayout following = (LinearLayout) otherHeader.findViewById(NorratiaUtils.getResourceId("id", "followingCountContainer"));
        following.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                ((NorratiaActivity) getActivity()).getTabFragmentManager()
                        .pushToCurrentTab(new FollowListFragment(userName, FollowListTask.FollowListType.FOLLOWING));
            }
        });
        updateFollowCounts(0, 0);
    }

    // Fetching //

    private void setupFeed()
    {
        if (userName == null)
        {
            // Setup initial profile-specific stuff (based on user id).
            String userId = NorratiaShare.getUserId();
            // A null or empty stored user id means nobody is signed in, so the sign-in prompt is
            // shown; the account feed is still requested below.
            if (userId == null || userId.length() == 0) // Show sign in UI.
            {
                listView.addHeaderView(signInHeader);
            }
            else
            {
                // Show profile UI.
                listView.addHeaderView(profileHeader);

                // Request user data.
                if (profileTask != null)
                    profileTask.cancel(true);
                // User details are fetched only for a signed-in account; the sign-in branch has no
                // user to look up.
                profileTask = new UserFetchTask(ProfileFeedFragment.this, userId);
                profileTask.execute();
            }

            // Request first page of logged in feed.
            loading = true;
            if (feedTask != null)
                feedTask.cancel(true);
            feedTask = new VideoFeedTask(videos, ProfileFeedFragment.this, VideoFeedTask.VideoFeedType.ACCOUNT, null, VideoFeedType.RECENT, 0);
            feedTask.execute();
        }
        else
        {
            // Setup initial profile-specific stuff (based on the given user).
            listView.addHeaderView(otherHeader);

            // Request user data.
            if (profileTask != null)
                profileTask.cancel(true);
            profileTask = new UserFetchTask(ProfileFeedFragment.this, userName);
            profileTask.execute();

            // Request first page of feed.
            loading = true;
            if (feedTask != null)
                feedTask.cancel(true);
            // Page 0 of the named user's recent feed, mirroring the account request above.
            feedTask = new VideoFeedTask(videos, ProfileFeedFragment.this, VideoFeedTask.VideoFeedType.USER, userName, VideoFeedType.RECENT, 0);
            feedTask.execute();
        }

        // Setup footer layout, and spinner on it while loading.
        footerLayout = new FrameLayout(getActivity());
        footerLayout.setLayoutParams(new AbsListView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        footerLayout.setPadding(0, NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"), 0, NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"));
        // The footer shows a spinner until either the last page arrives or a feed failure removes
        // it.
        TabBuilder.showLoadingOverlay(footerLayout);
        listView.addFooterView(footerLayout);
    }

    private void updateVideoCounts(int videosCount)
    {
        // Update Profile UI.
        TextView text = (TextView) profileHeader.findViewById(NorratiaUtils.getResourceId("id", "videosCount"));
        // The number and its label are set separately; the label uses a plural form chosen by the
        // same count, for example 1 versus 2 videos.
        text.setText(Integer.toString(videosCount));
        text = (TextView) profileHeader.findViewById(NorratiaUtils.getResourceId("id", "videosText"));
        text.setText(NorratiaUtils.getQuantityString("norratiaVideosSansCount", videosCount, videosCount));

        // Update Sign In UI.
        text = (TextView) signInHeader.findViewById(NorratiaUtils.getResourceId("id", "videosCount"));
        text.setText(Integer.toString(videosCount));
        text = (TextView) signInHeader.findViewById(NorratiaUtils.getResourceId("id", "videosText"));
        text.setText(NorratiaUtils.getQuantityString("norratiaVideosSansCount", videosCount, videosCount));

        // Update Other Profile UI.
        text = (TextView) otherHeader.findViewById(NorratiaUtils.getResourceId("id", "videosCount"));
        text.setText(Integer.toString(videosCount));
        text = (TextView) otherHeader.findViewById(NorratiaUtils.getResourceId("id", "videosText"));
        text.setText(NorratiaUtils.getQuantityString("norratiaVideosSansCount", videosCount, videosCount));
    }

    /**
     * Writes the same numbers into both detail headers; only the followers label gets a plural
     * string, and the following value is set as a number alone.
     */
    private void updateFollowCounts(int followers, int following)
    {
        // Update Profile Details UI.
        TextView text = (TextView) profileHeader.findViewById(NorratiaUtils.getResourceId("id", "followersCount"));
        text.setText(Integer.toString(followers));
        text = (TextView) profileHeader.findViewById(NorratiaUtils.getResourceId("id", "followersText"));
        text.setText(NorratiaUtils.getQuantityString("norratiaFollowersSansCount", followers, followers));
        text = (TextView) profileHeader.findViewById(NorratiaUtils.getResourceId("id", "followingCount"));
        text.setText(Integer.toString(following));

        // Update Other Details UI.
        text = (TextView) otherHeader.findViewById(NorratiaUtils.getResourceId("id", "followersCount"));
        text.setText(Integer.toString(followers));
        text = (TextView) otherHeader.findViewById(NorratiaUtils.getResourceId("id", "followersText"));
        text.setText(NorratiaUtils.getQuantityString("norratiaFollowersSansCount", followers, followers));
        text = (TextView) otherHeader.findViewById(NorratiaUtils.getResourceId("id", "followingCount"));
        text.setText(Integer.toString(following));
    }

    public void reload()
    {
        // Clearing the shared list before notifying empties the visible rows at once, before new
        // pages arrive.
        videos.clear();
        adapter.notifyDataSetChanged();
        // endReached and lastPage are reset here, so after a reload the first page is requested
        // as 0 and scroll loads continue from the pages loaded since.
        endReached = false;
        lastPage = -1;
        // Clear headers and footers.
        listView.removeHeaderView(signInHeader);
        listView.removeHeaderView(profileHeader);
        listView.removeHeaderView(otherHeader);
        listView.removeHeaderView(errorHeader);
        listView.removeFooterView(footerLayout);
        listView.removeFooterView(errorFooter);

        // The same order as onCreateView: setupFeed adds views and starts tasks, then setupList
        // rebinds the adapter and listeners, then the headers are rewired.
        setupFeed();
        setupList();
        setupSignInHeader();
        setupProfileHeader();
        setupOtherHeader();
    }

    // Auth //

    @Override
    public void onAuthChange(String provider, boolean authed)
    {

    }

    @Override
    public void onUsernameUpdate(String newUsername)
    {
        // The name is shown only if it matches the service's current username, and the header
        // displays the service's icon name rather than the value passed in.
        if (newUsername.equals(SocialServiceRegistry.getService(SocialServiceRegistry.ServiceType.NORRATIA).getUsername()))
        {
            String displayName = SocialServiceRegistry.getService(SocialServiceRegistry.ServiceType.NORRATIA).getIconName();
            ((TextView) profileHeader.findViewById(NorratiaUtils.getResourceId("id", "username"))).setText(displayName);
        }
    }

    // PullToRefreshListener //

    @Override
    public void onRefresh(PullToRefreshListView listView)
    {
        // Disable pull to refresh while reloading.
        this.listView.setRefreshable(false);
        // Refresh is re-enabled when a page loads or either fetch fails, since those callbacks
        // call setRefreshable(true).
        reload();
    }

    // Feed listener //

    @Override
    public final void onPageLoaded(VideoFeedTask task, int pageNumber, int maxVideos, int videoCount)
    {
        // Every feed task started here uses RECENT, so other sort values are ignored.
        switch (task.sort)
        {
            case RECENT:
                adapter.notifyDataSetChanged();
                // Enable pull to refresh
                listView.setRefreshable(true);
                loading = false;
                // Math.max keeps lastPage from moving backwards if a lower page reports late; with
                // lastPage 2 and page 1 arriving, lastPage stays 2.
                lastPage = Math.max(lastPage, pageNumber);

                // maxVideos is the feed's last page number (VideoFeedTask passes last_page), so the
                // footer spinner is removed and paging stops at the last page; once endReached is
                // set, only reload() or a new fragment clears it.
                if (pageNumber == maxVideos)
                {
                    endReached = true;
                    listView.removeFooterView(footerLayout);
                }

                // Update the video counts in the headers.
                updateVideoCounts(videoCount);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onFailure(int pageNumber, Status status)
    {
        Norratia.Logger.verbose("Something when wrong when fetching profile video feed.");
        if (status != null)
        {
            Norratia.Logger.verbose("  code: " + status.status_code);
            Norratia.Logger.verbose("  reason: " + status.status_reason);
        }

        // A feed failure stops paging like reaching the end; only a reload or a new fragment
        // resumes it.
        endReached = true;
        // Remove the loading view at the end
        listView.removeFooterView(footerLayout);
        // Remove existing error view.
        listView.removeFooterView(errorFooter);
        // Pull to refresh is turned back on so the user can retry through reload().
        listView.setRefreshable(true);
        errorFooter = new TextView(getActivity());
        errorFooter.setLayoutParams(new AbsListView.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        int padding = NorratiaUtils.getDimenPixelSize("norratiaWatchPadding");
        errorFooter.setPadding(padding, padding, padding, padding);
        errorFooter.setGravity(Gravity.CENTER);
        errorFooter.setText(NorratiaUtils.getString("norratiaErrorRetrievingFeed"));
        errorFooter.setTextColor(Color.BLACK);
        // The error text replaces the spinner as the only footer.
        listView.addFooterView(errorFooter);
    }

    // User listener //

    @Override
    public final void onSuccess(UserModel user)
    {
        if (user != null)
        {
            // Counts are written into both detail headers, but the username and follow button are
            // set only on the other-user header.
            updateFollowCounts(user.followers_count, user.following_count);
            TextView text = (TextView) otherHeader.findViewById(NorratiaUtils.getResourceId("id", "username"));
            text.setText(user.username);
            FollowUnfollowButton otherFollowButton = (FollowUnfollowButton) otherHeader.findViewById(NorratiaUtils.getResourceId("id", "followUnfollow"));
            // Follow and unfollow results from this button come back to the FollowToggleTask
            // callbacks at the end of this class.
            otherFollowButton.setFollowUnfollowTaskListener(this);
            otherFollowButton.setUser(user);
        }
    }

    @Override
    public final void onFailure(Status status)
    {
        // An invalid token signs the user out of the service before the error header is shown.
        if (Status.ERROR_INVALID_USER_TOKEN.equals(status))
        {
            SocialServiceRegistry.getService(SocialServiceRegistry.ServiceType.NORRATIA).logout();
        }
        // The sign-in, own-profile and any earlier error header are removed; the other-user header
        // is left in place above the error.
        listView.removeHeaderView(signInHeader);
        listView.removeHeaderView(profileHeader);
        listView.removeHeaderView(errorHeader);
        listView.setRefreshable(true);
        errorHeader = new TextView(getActivity());
        errorHeader.setLayoutParams(new AbsListView.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        int padding = NorratiaUtils.getDimenPixelSize("norratiaWatchPadding");
        errorHeader.setPadding(padding, padding, padding, padding);
        errorHeader.setGravity(Gravity.CENTER);
        errorHeader.setText(NorratiaUtils.getString("norratiaErrorRetrievingUserInfo"));
        errorHeader.setTextColor(Color.BLACK);
        // A new error header is made each time, and the one stored before is removed above, so one
        // error header shows at most.
        listView.addHeaderView(errorHeader);
    }

    // Video action listener //

    @Override
    public final void onVideoPrivacyChanged(PrivacyTask controller, VideoModel video)
    {
        // The old flag is saved so rows are rebound only when the privacy value really changes.
        final boolean oldPrivacy = video.user_private;
        // Any level other than PRIVATE is treated as public.
        if (controller.level == PrivacyTask.PrivacyLevel.PRIVATE)
        {
            video.user_private = true;
        }
        else
        {
            video.user_private = false;
        }

        if (oldPrivacy != video.user_private)
        {
            // Rebind only the visible rows that show this video.
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();
            // Only rows on screen are checked; rows off screen take the new flag from the model
            // when they are next bound.
            for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++)
            {
                // Matching is by object identity, so only rows bound to this exact VideoModel are
                // rebound.
                if (video == listView.getItemAtPosition(i))
                {
                    // Child views are indexed from the first visible row; with first visible 4, a
                    // match at position 6 is child 2.
                    View child = listView.getChildAt(i - firstVisiblePosition);
                    // Passing the existing child as the convert view lets the adapter rebind it in
                    // place without a full notifyDataSetChanged.
                    listView.getAdapter().getView(i, child, listView);
                }
            }
        }
    }

    @Override
    public final void onPrivacyError(PrivacyTask action)
    {
        // A detached fragment has no activity, so no dialog is shown in that case.
        FragmentActivity host = getActivity();
        if (host == null)
        {
            return;
        }

        // The title depends on which privacy level was being applied.
        String title = action.level == PrivacyTask.PrivacyLevel.PRIVATE ? NorratiaUtils.getString("norratiaMakeVideoPrivateError") : NorratiaUtils.getString("norratiaMakeVideoPublicError");
        new MessageDialog().setTitle(title).setMessage(NorratiaUtils.getString("norratiaCheckInternetConnection")).show(host.getSupportFragmentManager(), "");
    }

    @Override
    public final void onSuccess(VideoModel video)
    {
        // The adapter is notified only when the video was actually in the list; a missing video
        // changes nothing.
        if (videos.remove(video))
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onFailure(VideoModel video, Status status)
    {
        FragmentActivity host = getActivity();
        if (host == null)
        {
            return;
        }

        // The title reports a failed delete; the message is the same connection hint the other
        // error dialogs use.
        String title = NorratiaUtils.getString("norratiaCouldntDeleteVideo");
        new MessageDialog().setTitle(title).setMessage(NorratiaUtils.getString("norratiaCheckInternetConnection")).show(host.getSupportFragmentManager(), "");
    }

    @Override
    public final void updateLayout()
    {
        // Clears the block set when a video row was opened, so rows respond to taps again.
        itemClickBlocked = false;
        adapter.notifyDataSetChanged();
    }

    // Follow toggle listener //

    @Override
    public final void onSuccess(FollowToggleTask task)
    {
    }

    @Override
    public final void onFailure(FollowToggleTask task)
    {
        FragmentActivity host = getActivity();
        if (host == null)
            return;
        // The title names the action that failed, follow or unfollow, read from the task.
        String title = task.getAction() == FollowToggleTask.FollowAction.FOLLOW ? NorratiaUtils.getString("norratiaErrorFollow") : NorratiaUtils.getString("norratiaErrorUnfollow");
        String body = NorratiaUtils.getString("norratiaCheckInternetConnection");
        MessageDialog dialog = new MessageDialog().setTitle(title).setMessage(body);
        dialog.show(host.getSupportFragmentManager(), null);
    }
}
