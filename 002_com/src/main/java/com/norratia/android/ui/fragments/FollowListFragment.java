package com.norratia.android.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.NorratiaUtils;
import com.norratia.android.Norratia;
import com.norratia.android.server.model.Status;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.adapters.UserListAdapter;
import com.norratia.android.ui.tasks.FollowListTask;
import com.norratia.android.ui.tasks.FollowToggleTask;
import com.norratia.android.ui.dialog.AlertMessageDialog;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.views.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a paged follow list for one user, loading the next page when the list is scrolled to its
 * end and allowing pull-to-refresh once a page has arrived.
 */
public final class FollowListFragment extends Fragment
        implements FollowListTask.FollowListListener, FollowToggleTask.FollowToggleListener,
                   PullToRefreshListView.PullToRefreshListener {

    /**
     * The view container which will hold the actual list
     */
    private PullToRefreshListView listView;

    /**
     * The list adapter
     */
    private UserListAdapter adapter;

    /**
     * The background task which retrieves user lists from the server.
     */
    private FollowListTask followListTask;

    /**
     * The view containing the "loading" spinner that displays while new entries are loaded
     */
    private FrameLayout loadingFooter;

    /**
     * The view containing the error message that displays if loading a new page fails
     */
    private TextView errorFooter;

    /**
     * The list of user entries to display
     */
    private List<UserModel> users = new ArrayList<UserModel>();

    /**
     * True if the contents of the page are currently being loaded
     */
    private boolean isLoading = false;

    /**
     * Set to true when no more entries will be loaded.
     */
    private boolean isListComplete = false;

    /**
     * The page number to pass to the server as part of the page request.
     */
    private int nextPage = 0;

    /**
     * Identifies the user whose follow list is being displayed.
     */
    private String username = "";

    /**
     * The kind of list being displayed
     */
    private FollowListTask.FollowListType followListKind;

    /**
     * The no-argument constructor leaves followListKind null and the username empty. The other
     * constructor also keeps them in the arguments, from which onCreateView takes them back when
     * the fragment is recreated.
     */
    public FollowListFragment() {
    }

    public FollowListFragment(String username, FollowListTask.FollowListType followListKind) {
        this.username = username;
        this.followListKind = followListKind;
        Bundle args = new Bundle();
        args.putString("username", username);
        args.putSerializable("followListKind", followListKind);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        if (getArguments() != null) {
            username = getArguments().getString("username");
            followListKind = (FollowListTask.FollowListType) getArguments().getSerializable("followListKind");
        }
        // Create the views from the XML resource
        View rootView = inflater.inflate(
                NorratiaUtils.getResourceId("layout", "z_norratia_fragment_list"), container, false);
        listView = (PullToRefreshListView) rootView.findViewById(NorratiaUtils.getResourceId("id", "list"));

        startLoading();
        setupList();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (followListTask != null) {
            followListTask.cancel(true);
        }
    }

    private void setupList() {
        adapter = new UserListAdapter(getActivity(), 0, users);
        adapter.setFollowListener(FollowListFragment.this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list adds header rows, so the tap position is shifted by the
                // header count to index the adapter's data.
                final UserModel selectedUser =
                        adapter.getUser(position - listView.getHeaderViewsCount());
                ProfileFragment profileFragment = new ProfileFragment(selectedUser.id);
                ((NorratiaActivity) getActivity()).getTabFragmentManager()
                        .pushToCurrentTab(profileFragment);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Do nothing
            }

            @Override
            public void onScroll(
                    AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // load the next page once the end of the list is visible
                if (!isLoading && firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (!isListComplete) {
                        isLoading = true;
                        // The paging task is kept in followListTask, so onDestroyView() and a refresh
                        // cancel it.
                        followListTask = new FollowListTask(users, FollowListFragment.this, followListKind, nextPage);
                        followListTask.execute(username);
                    }
                }
            }
        });

        listView.setPullToRefreshListener(this);
        // Refresh stays disabled until the first page arrives, so a pull cannot start a reload
        // while the first load is running.
        listView.setRefreshable(false);

        listView.setMaxPullDistance(
                NorratiaUtils.getDimenPixelSize("norratiaRefreshMaxOverscroll"));
    }

    /**
     * Restarts from the first page: any earlier request is cancelled and the page is reset to
     * 0.
     */
    private void startLoading() {
        // Add a progress indicator to the bottom of the list
        loadingFooter = new FrameLayout(getActivity());
        loadingFooter.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        loadingFooter.setPadding(0, NorratiaUtils.getDimenPixelSize("norratiaFollowListPadding"), 0,
                NorratiaUtils.getDimenPixelSize("norratiaFollowListPadding"));
        TabBuilder.showProgress(loadingFooter);
        listView.addFooterView(loadingFooter);
        listView.setRefreshable(false);

        isLoading = true;
        if (followListTask != null) {
            followListTask.cancel(true);
        }
        nextPage = 0;
        followListTask = new FollowListTask(users, FollowListFragment.this, followListKind, nextPage);
        followListTask.execute(username);
    }

    @Override
    public void onPageLoaded(int page, int lastPage) {
        adapter.notifyDataSetChanged();
        isLoading = false;

        // check if there any more elements to display
        if (page >= lastPage) {
            isListComplete = true;
            listView.removeFooterView(loadingFooter);
        }

        nextPage = page + 1;

        listView.setRefreshable(true);
    }

    @Override
    public void onFailure(int page, Status status) {
        Norratia.Logger.verbose("There was a problem loading the follow list page.");

        if (status != null) {
            Norratia.Logger.verbose(
                    "  Status " + status.status_code + ": " + status.status_reason);
        }

        // A failed page ends paging; only a pull-to-refresh resets the list and tries again.
        isListComplete = true;
        listView.removeFooterView(loadingFooter);
        // Any earlier error footer is removed first so repeated failures do not stack messages.
        listView.removeFooterView(errorFooter);
        listView.setRefreshable(true);

        // Add display for error message
        errorFooter = new TextView(getActivity());
        errorFooter.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT,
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

    @Override
    public void onRefresh(PullToRefreshListView list) {
        listView.setRefreshable(false);

        // Clearing the shared list also empties the adapter, which wraps this same list object.
        users.clear();
        adapter.notifyDataSetChanged();

        isListComplete = false;
        listView.removeFooterView(loadingFooter);
        listView.removeFooterView(errorFooter);

        // setupList creates a new adapter over the cleared list before loading starts again.
        setupList();
        startLoading();
    }

    @Override
    public void onSuccess(FollowToggleTask task) {

    }

    @Override
    public void onFailure(FollowToggleTask task) {
        String followErrorTitle;
        if (task.getAction() == FollowToggleTask.FollowAction.FOLLOW) {
            followErrorTitle = NorratiaUtils.getString("norratiaErrorFollow");
        } else {
            followErrorTitle = NorratiaUtils.getString("norratiaErrorUnfollow");
        }

        AlertMessageDialog dialog = new AlertMessageDialog();
        dialog.setTitle(followErrorTitle);
        dialog.setMessage(
                NorratiaUtils.getString("norratiaCheckInternetConnection"));
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

}
