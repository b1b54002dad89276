/*
 * Keeps one fragment stack per tab and keeps those stacks in step with a ViewPager and a tab bar,
 * registering itself as the listener of both. Pushing adds a fragment and hides or detaches the
 * one beneath it; back and popUntil remove fragments and show the new top in the same transaction.
 * currentTab is set only by onPageSelected, and every push, back and popUntil without an explicit
 * tab index acts on it. The static reloadableClasses set is filled by markForReload and consumed
 * when a fragment of a marked class comes back to the top. Three static helpers send HTTP requests
 * and parse the JSON reply with Gson, returning null on failure.
 */
package com.norratia.android.server.api;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import android.view.ViewGroup;

import com.norratia.android.Norratia;
import com.norratia.android.TabItem;
import com.norratia.android.TabSelectionListener;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.VideoFeedModel;
import com.norratia.android.server.request.FeedGetRequest;
import com.norratia.android.server.request.PostRequest;
import com.norratia.android.server.request.ResourceRequest;
import com.norratia.android.server.request.VideoFeedType;
import com.norratia.android.ui.components.LifecycleAwareFragment;
import com.norratia.android.ui.fragments.FeedFragment;
import com.norratia.android.ui.fragments.WatchFragment;
import com.norratia.android.ui.util.ListStateListener;
import com.norratia.android.ui.views.CustomViewPager;
import com.norratia.android.ui.views.NorratiaTabBar;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class TabFragmentManager implements ViewPager.OnPageChangeListener, TabSelectionListener {
    private FragmentManager fragmentManager;
    private CustomViewPager viewPager;
    private NorratiaTabBar tabBar;

    /**
     * Indexed by tab position and sized to tabBar.size() at construction. The top of each stack is
     * the fragment shown for that tab.
     */
    private ArrayList<Stack<Fragment>> tabStacks;
    /**
     * Static and shared by every instance, but each constructor replaces it with a new empty set,
     * discarding earlier marks. It is null until the first constructor runs, so markForReload
     * called before then throws NullPointerException.
     */
    private static Set<Class<?>> reloadableClasses;

    /**
     * Starts at 0 and is changed only in onPageSelected.
     */
    private int currentTab;

    /**
     * Sends a ResourceRequest for the uri and blocks in execute until the reply arrives. A non-200
     * status and any exception, including a JSON parse error, both give null, so callers cannot
     * tell the two apart.
     */
    public static GenericResponseModel<?> fetchGeneric(String uri) {
        ResourceRequest request = new ResourceRequest(uri);
        GenericResponseModel<?> response = null;
        try {
            // A new client is built for every call, so no connections are shared between requests.
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);
            // Only exactly 200 counts as success; 201 or 204 also return null.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type type = new com.google.gson.reflect.TypeToken<GenericResponseModel<?>>(){}.getType();
                com.google.gson.Gson converter = new com.google.gson.Gson();
                response = converter.fromJson(result, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }

        return response;
    }

    /**
     * Same flow as fetchGeneric, but posts values to uri through a PostRequest.
     */
    public static GenericResponseModel<?> sendPair(String uri, String values) {
        PostRequest request = new PostRequest(uri, values);
        GenericResponseModel<?> response = null;
        try {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type type = new com.google.gson.reflect.TypeToken<GenericResponseModel<?>>(){}.getType();
                com.google.gson.Gson converter = new com.google.gson.Gson();
                response = converter.fromJson(result, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }

        return response;
    }

    /**
     * Uses a typed TypeToken so the payload is decoded as VideoFeedModel rather than an untyped
     * value. filter and lastKey go straight to FeedGetRequest.
     */
    public static GenericResponseModel<VideoFeedModel> fetchVideoFeedPage(VideoFeedType filter, String lastKey) {
        FeedGetRequest request = new FeedGetRequest(filter, lastKey);
        GenericResponseModel<VideoFeedModel> response = null;
        try {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type type = new com.google.gson.reflect.TypeToken<GenericResponseModel<VideoFeedModel>>(){}.getType();
                com.google.gson.Gson converter = new com.google.gson.Gson();
                response = converter.fromJson(result, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }

        return response;
    }

    /**
     * fragmentManager must be assigned before clearStacks runs, because clearStacks queries it.
     */
    public TabFragmentManager(FragmentManager fragmentManager, CustomViewPager viewPager, NorratiaTabBar tabBar) {
        this.fragmentManager = fragmentManager;
        this.viewPager = viewPager;
        this.tabBar = tabBar;

        // Remove fragments left over from an earlier instance
        clearStacks();

        // From here on, tab taps and pager moves call back into this instance until release()
        // unregisters it.
        this.tabBar.setTabBarListener(this);
        this.viewPager.setOnPageChangeListener(this);

        // One fragment stack per tab
        tabStacks = new ArrayList<Stack<Fragment>>(this.tabBar.size());
        for (int i = 0; i < this.tabBar.size(); i++) {
            tabStacks.add(i, new Stack<Fragment>());
        }

        // Backed by a ConcurrentHashMap, so markForReload can add entries while resumeTopFragment
        // removes them.
        reloadableClasses = Collections.newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());
    }

    /**
     * Does nothing when the current tab's stack is empty; use pushToTab to place a tab's first
     * fragment. The top fragment must already have a view whose parent is a ViewGroup, otherwise
     * getView().getParent() throws.
     */
    public void pushToCurrentTab(Fragment newFragment) {
        if (tabStacks.get(currentTab).size() > 0) {
            Fragment previousFragment = tabStacks.get(currentTab).peek();

            // Get the parent view of the current fragment and use its id as the container
            ViewGroup previousFragmentParent = (ViewGroup) previousFragment.getView().getParent();
            int containerId = previousFragmentParent.getId();

            // Add the fragment to the stack
            addToStack(containerId, newFragment, currentTab);
        }
    }

    /**
     * The caller supplies the container id, so this works on an empty tab and on a tab other than
     * the current one.
     */
    public void pushToTab(int containerId, Fragment newFragment, int tabIndex) {
        addToStack(containerId, newFragment, tabIndex);
    }

    private void addToStack(int containerId, Fragment newFragment, int tabIndex) {
        Norratia.Logger.verbose("in TabFragmentManager.addToStack(" + containerId + ", "
                + newFragment + ", " + tabIndex + ")");

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(containerId, newFragment);
        // fragment open transition
        ft.setTransition(4097);

        // The previous top is paused and then hidden or detached in the same transaction that adds
        // the new fragment, so both changes appear together.
        if (tabStacks.get(tabIndex).size() > 0) {
            Fragment previousFragment = topOfTab(tabIndex);
            if (previousFragment instanceof LifecycleAwareFragment) {
                ((LifecycleAwareFragment)previousFragment).pauseFragment();
            }
            // Hide the previous fragment, or take it out once the tab holds more than 50
            if (tabStacks.get(tabIndex).size() > 50)
                ft.detach(previousFragment);
            else
                ft.hide(previousFragment);
        }

        // commit only schedules the transaction, so the stack already shows the new top before the
        // fragment is actually added.
        ft.commit();

        tabStacks.get(tabIndex).push(newFragment);
    }

    /**
     * Returns true when a fragment was popped. When the current tab holds one fragment or none, it
     * returns false and changes nothing, leaving the back press to the caller.
     */
    public boolean back() {
        Norratia.Logger.verbose("in TabFragmentManager.back()");
        Norratia.Logger.verbose("  currentTabPosition: " + currentTab);
        boolean returnValue = false;
        // don't pop the last fragment in the stack
        if (tabStacks.get(currentTab).size() > 1) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Pop and resume share one transaction, so removing the old top and showing the new
            // one happen together.
            popTop(ft);
            resumeTopFragment(ft);
            // fragment close transition
            ft.setTransition(8194).commit();
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Pauses the fragment before removing it. The stack must not be empty, otherwise pop throws
     * EmptyStackException.
     */
    private void popTop(FragmentTransaction ft) {
        Fragment top = tabStacks.get(currentTab).pop();
        if (top instanceof LifecycleAwareFragment) {
            ((LifecycleAwareFragment)top).pauseFragment();
        }
        ft.remove(top);
    }

    /**
     * Runs only when a fragment remains. It attaches the fragment if the over-50 rule detached it,
     * shows and resumes it, runs a pending reload, then lets it update its layout.
     */
    private void resumeTopFragment(FragmentTransaction ft) {
        if (tabStacks.get(currentTab).size() > 0) {
            Fragment returnedFragment = topOfTab(currentTab);
            if (returnedFragment.isDetached())
                ft.attach(returnedFragment);
            ft.show(returnedFragment);
            if (returnedFragment instanceof LifecycleAwareFragment) {
                ((LifecycleAwareFragment)returnedFragment).resumeFragment();
            }

            // Call the reload method of classes marked for reload
            Class<?> c = returnedFragment.getClass();
            try {
                Method reloadMethod;
                // getMethod is reached only for marked classes, because && stops early. It finds
                // only a public, no-argument reload, and throws NoSuchMethodException to the outer
                // catch when there is none, leaving the class marked.
                if (reloadableClasses.contains(c) && (reloadMethod = c.getMethod("reload")) != null) {
                    try {
                        reloadMethod.invoke(topOfTab(currentTab));
                        // The mark is removed only after a successful invoke, so a reload that
                        // throws is tried again the next time this class returns to the top.
                        reloadableClasses.remove(c);
                    }
                    catch (Exception e) {
                        Norratia.Logger.error("Error invoking the reload method of class " + c);
                        e.printStackTrace();
                    }
                }
            } catch (NoSuchMethodException e) {
                Norratia.Logger.info("Class " + c + " has no reload method.");
            }

            // Let the fragment update its layout
            if (returnedFragment instanceof ListStateListener) {
                ((ListStateListener)returnedFragment).updateLayout();
            }
        }
    }

    /**
     * Always pops at least once, then keeps popping until the top's class equals clazz exactly (a
     * subclass does not match) or one fragment is left. For example, with [Feed, A, B] and Feed:
     * pop B, top is A; pop A, top is Feed, stop. With only one fragment, the stack becomes empty
     * and peek throws.
     */
    public void popUntil(Class<?> clazz) {
        FragmentTransaction ft = fragmentManager.beginTransaction();

        Fragment top;
        do {
            popTop(ft);
            top = tabStacks.get(currentTab).peek();
        } while (!clazz.equals(top.getClass())
                && tabStacks.get(currentTab).size() > 1);

        resumeTopFragment(ft);
        ft.setTransition(8194).commit();
    }

    /**
     * Returns null for an index outside the tab range or an empty stack, instead of throwing.
     */
    public Fragment topOfTab(int tabIndex) {
        Fragment fragment = null;
        if (tabIndex >= 0 && tabIndex < tabStacks.size()) {
            if (tabStacks.get(tabIndex).size() > 0)
                fragment = tabStacks.get(tabIndex).peek();
        }
        return fragment;
    }

    /**
     * Marks a class so its public reload() runs the next time a fragment of that class is resumed
     * by back or popUntil.
     */
    public static void markForReload(Class<?> clazz) {
        reloadableClasses.add(clazz);
    }

    /**
     * If this TabFragmentManager instance gets reloaded; we must clean up the old one first
     */
    private void clearStacks() {
        Fragment fragment;
        while ((fragment = fragmentManager.findFragmentById(129467712)) != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
            fragmentManager.executePendingTransactions();
        }
        while ((fragment = fragmentManager.findFragmentById(104870518)) != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * After this the pager and tab bar no longer call back into this instance.
     */
    public void release() {
        clearStacks();
        viewPager.setOnPageChangeListener(null);
        tabBar.setTabBarListener(null);
    }

    @Override
    public void onTabSelected(TabItem tab) {
        // Tapping the tab that is already showing, when it holds more than one fragment, pops back
        // to a FeedFragment or the bottom of the stack. setCurrentItem then moves the pager;
        // currentTab itself changes in onPageSelected.
        int tabNumber = tab.getIndex();

        if (tabNumber == viewPager.getCurrentItem() && tabStacks.get(tabNumber).size() > 1)
            popUntil( FeedFragment.class );

        viewPager.setCurrentItem(tab.getIndex());
    }

    @Override
    public void onTabReselected(TabItem tab) {
    }

    @Override
    public void onTabUnselected(TabItem tab) {
    }

    // Resumes the fragments of a settled page, pauses those of scrolling pages
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // An offset of 0 means the pager has settled on position, and every fragment in that stack
        // is resumed, not only the top. During a swipe from tab 0 toward tab 1, for example
        // position 0 with offset 0.4, the fragments of both tab 0 and tab 1 are paused.
        if (positionOffset == 0) {
            for (Fragment fragment : tabStacks.get(position))
                if (fragment instanceof LifecycleAwareFragment)
                    ((LifecycleAwareFragment)fragment).resumeFragment();
        } else {
            for (Fragment fragment : tabStacks.get(position))
                if (fragment instanceof LifecycleAwareFragment)
                    ((LifecycleAwareFragment)fragment).pauseFragment();

            // The last tab has no page to its right, so the bound check avoids an index past the
            // end.
            if (position + 1 < tabStacks.size()) {
                for (Fragment fragment : tabStacks.get(position + 1))
                    if (fragment instanceof LifecycleAwareFragment)
                        ((LifecycleAwareFragment)fragment).pauseFragment();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {

        currentTab = position;
        tabBar.selectTab(currentTab);

        // Takes care of the outstanding video player on the off-screen tab
        for (int i = 0; i < tabStacks.size(); i++) {
            if (i != currentTab) {
                for (Fragment fragment : tabStacks.get(i)) {
                    if (fragment instanceof WatchFragment
                            && ((WatchFragment)fragment).videoPlayer.canPause())
                        ((WatchFragment)fragment).videoPlayer.pause();
                }
            }
        }
    }
}
