/*
 * Shows a paged list of users for one user id and list type. Each FollowListTask shares the users
 * list with the adapter and reports through onPageLoaded or onFailure. startLoading adds a loading
 * footer and requests page 0. Scrolling to the bottom requests currentPage + 1 while no load runs
 * and the end has not been reached. The last page removes the footer, a failure swaps in an error
 * footer and stops paging, and pull-to-refresh clears everything and starts again from page 0.
 * Follow and unfollow failures from list rows open an error dialog.
 */
package com.norratia.android.ui.account;

import android.graphics.Color;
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
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.adapters.UserListAdapter;
import com.norratia.android.ui.dialog.MessageDialog;
import com.norratia.android.ui.status.TabBuilder;
import com.norratia.android.ui.tasks.FollowListTask;
import com.norratia.android.ui.tasks.FollowToggleTask;
import com.norratia.android.ui.views.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import app.sdk.common.ui.BaseFragment;
import app.util.NorratiaUtils;

public final class FollowListFragment extends BaseFragment implements FollowListTask.FollowListListener,
        FollowToggleTask.FollowToggleListener, PullToRefreshListView.PullToRefreshListener
{
    private PullToRefreshListView listView;
    private FrameLayout loadingFooter;
    private TextView errorFooter;
    private FollowListTask loadTask;
    private UserListAdapter adapter;
    /**
     * The same list instance goes to the adapter and to every FollowListTask; onPageLoaded only
     * notifies the adapter, so loaded pages show up through this shared list.
     */
    private List<UserModel> users = new ArrayList<UserModel>();
    /**
     * True while a page request is running; it stops the scroll listener from starting overlapping
     * requests.
     */
    private boolean loading = false;
    private boolean endReached = false;
    /**
     * Highest page loaded so far; -1 means none, so the next scroll request asks for page 0.
     */
    private int currentPage = -1;

    private FollowListTask.FollowListType listType;
    private String userId = "";

    /**
     * The empty constructor leaves listType null and userId empty; only the two-argument form sets
     * what to load. It also keeps them in the arguments, from which onCreateView takes them back when
     * the fragment is recreated.
     */
    public FollowListFragment()
    {
        super();
    }

    /**
     * Stores the id and type both in fields and in the arguments bundle so onCreateView can
     * restore them after recreation.
     */
    public FollowListFragment(String userId_, FollowListTask.FollowListType listType_)
    {
        super();
        userId = userId_;
        listType = listType_;
        Bundle args = new Bundle();
        args.putString("userId", userId_);
        args.putSerializable("listType", listType_);
        setArguments(args);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Arguments take priority over the fields, so a recreated fragment gets its id and type
        // back from the bundle.
        if (getArguments() != null)
        {
            userId = getArguments().getString("userId");
            listType = (FollowListTask.FollowListType) getArguments().getSerializable("listType");
        }
        View fragment = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_list"), container, false);
        listView = (PullToRefreshListView) fragment.findViewById(NorratiaUtils.getResourceId("id", "list"));

        // startLoading adds the footer and starts page 0 before setupList attaches the adapter and
        // the scroll listener.
        startLoading();
        setupList();

        return fragment;
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();

        if (loadTask != null)
        {
            loadTask.cancel(true);
        }
    }

    private void setupList()
    {
        adapter = new UserListAdapter(getActivity(), 0, users);
        adapter.setFollowListener(this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public final void onItemClick(AdapterView<?> av, View view, int position, long id)
            {
                /* Open the profile of the selected user. */
                UserModel user = adapter.getUser(position - listView.getHeaderViewsCount());
                ProfileFeedFragment frag = new ProfileFeedFragment(user.id);
                ((NorratiaActivity) getActivity()).getTabFragmentManager().pushToCurrentTab(frag);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public final void onScrollStateChanged(AbsListView aView, int scrollState)
            {
            }

            @Override
            public final void onScroll(AbsListView aView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Load the next page if the user scrolled to the bottom of
                // the list and we're not already loading a page.
                if (!loading && (firstVisibleItem + visibleItemCount == totalItemCount) && !endReached)
                {
                    loading = true;

                    // Retrieve next page of the follow list
                    loadTask = new FollowListTask(users, FollowListFragment.this, listType, currentPage + 1);
                    loadTask.execute(userId);
                }
            }
        });

        listView.setPullToRefreshListener(this);
        // Pull-to-refresh stays off until a page finishes loading, and onPageLoaded or onFailure
        // turns it back on.
        listView.setRefreshable(false);
        listView.setMaxPullDistance(NorratiaUtils.getDimenPixelSize("norratiaRefreshMaxOverscroll"));
    }

    private void startLoading()
    {
        loadingFooter = new FrameLayout(getActivity());
        loadingFooter.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        loadingFooter.setPadding(0, NorratiaUtils.getDimenPixelSize("norratiaFollowListPadding"), 0, NorratiaUtils.getDimenPixelSize("norratiaFollowListPadding"));

        // The footer holds a loading spinner overlay for as long as more pages may follow.
        TabBuilder.showLoadingOverlay(loadingFooter);

        listView.addFooterView(loadingFooter);
        listView.setRefreshable(false);
        loading = true;

        /* Load the first page. */
        if (loadTask != null)
        {
            loadTask.cancel(true);
        }

        // The first request always asks for page 0, whatever currentPage holds.
        loadTask = new FollowListTask(users, this, listType, 0);
        loadTask.execute(userId);
    }

    @Override
    public final void onPageLoaded(int page, int lastPage)
    {
        /*
         * Notify to re-render the ListView and reset the loading indicator.
         */
        adapter.notifyDataSetChanged();
        loading = false;
        // Keeps the highest page seen, so a late result for an older page cannot move paging
        // backwards.
        if (page > currentPage)
        {
            currentPage = page;
        }

        /*
         * If there are no more pages to load, remove the "Loading..."
         * indicator.
         */
        if (page == lastPage)
        {
            endReached = true;
            listView.removeFooterView(loadingFooter);
        }
        listView.setRefreshable(true);
    }

    /* Display an error footer upon failure. */
    @Override
    public final void onFailure(int page, Status status)
    {
        Norratia.Logger.verbose("There was a problem loading the follow list page " + page);
        if (status != null)
        {
            Norratia.Logger.verbose("  Status " + status.status_code + ": " + status.status_reason);
        }

        // Marking the end stops scroll-triggered loads after an error; only a refresh resets it.
        endReached = true;
        listView.removeFooterView(loadingFooter);
        // Removes any earlier error footer first so at most one is ever shown.
        listView.removeFooterView(errorFooter);
        listView.setRefreshable(true);

        errorFooter = new TextView(getActivity());
        errorFooter.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        errorFooter.setPadding(NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"),
                NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"),
                NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"),
                NorratiaUtils.getDimenPixelSize("norratiaWatchPadding"));
        errorFooter.setGravity(Gravity.CENTER);

        errorFooter.setText(NorratiaUtils.getString("norratiaErrorRetrievingUserList"));
        errorFooter.setTextColor(Color.BLACK);
        listView.addFooterView(errorFooter);
    }

    /* Action to perform when the swipe-to-refresh action is activated. */
    @Override
    public final void onRefresh(PullToRefreshListView source)
    {
        // Refresh empties the shared list, resets paging state and footers, then builds a new
        // adapter and loads page 0 again.
        listView.setRefreshable(false);

        // Clear the list.
        users.clear();
        adapter.notifyDataSetChanged();
        endReached = false;
        currentPage = -1;
        listView.removeFooterView(loadingFooter);
        listView.removeFooterView(errorFooter);

        // Re-initialize the ListView.
        setupList();
        startLoading();
    }

    @Override
    public final void onSuccess(FollowToggleTask task)
    {
    }

    @Override
    public final void onFailure(FollowToggleTask task)
    {
        String title = null;

        // The dialog title follows the failed action: FOLLOW gets the follow error and any other
        // action the unfollow error.
        if (task.getAction() == FollowToggleTask.FollowAction.FOLLOW)
        {
            title = NorratiaUtils.getString("norratiaErrorFollow");
        }
        else
        {
            title = NorratiaUtils.getString("norratiaErrorUnfollow");
        }

        MessageDialog dialog = new MessageDialog().setTitle(title)
                .setMessage(NorratiaUtils.getString("norratiaCheckInternetConnection"));
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }
}
