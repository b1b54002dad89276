/*
 * Builds TabItem objects whose view is either a bold white text label or an image, sized as
 * equal-weight cells of a LinearLayout tab bar, and adds static helpers for the tabbed activity:
 * hiding the soft keyboard, pushing a web page fragment onto the current tab, and showing or
 * fading out a full-size progress overlay. Each builder setter stores one value and returns the
 * builder so calls can be chained. setActivity must come before setPadding and before build, since
 * both read the activity's resources. The web fragment from showWebPage calls showProgress on its
 * web view's container, and hideProgress finds that same overlay through a view id the two methods
 * share.
 */
package com.norratia.android.ui.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.NorratiaUtils;

import com.norratia.android.Norratia;
import com.norratia.android.TabItem;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.components.PaddedWebViewClient;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.fragments.WebFragment;
import com.norratia.android.ui.views.CustomWebView;


import java.util.Locale;

/**
 * Allows easy construction of a tab for use in the tabbar
 */
public class TabBuilder {
    private TabItem.TabType tabType = TabItem.TabType.SHARE;
    /**
     * These defaults describe a share tab, and no setter changes the label, so every built tab
     * carries this uppercased share string.
     */
    private String text = NorratiaUtils.getString("norratiaShare").toUpperCase(java.util.Locale.ENGLISH);
    private boolean requiresInternet = false;
    private int index = 0;
    private Activity activity = null;
    /**
     * Stays TEXT until setImageResId switches it to IMAGE; build reads it to choose which view to
     * create.
     */
    private TabStyle style = TabStyle.TEXT;
    private int imageResId = 0;
    /**
     * Held in pixels and applied only to image tabs.
     */
    private float padding = 0.0f;

    public final TabBuilder setTabType(TabItem.TabType tabType) {
        this.tabType = tabType;
        return this;
    }

    public final TabBuilder setRequiresInternet(boolean b) {
        requiresInternet = b;
        return this;
    }

    public final TabBuilder setIndex(int index) {
        this.index = index;
        return this;
    }

    public final TabBuilder setActivity(Activity a) {
        activity = a;
        return this;
    }

    public final TabBuilder setImageResId(int resId) {
        style = TabStyle.IMAGE;
        imageResId = resId;
        return this;
    }

    public final TabBuilder setPadding(int padding) {
        // This reads the activity's display metrics, so setActivity must be called first or
        // activity is null here. It stores 11 dp converted to pixels, e.g. 22 px at a density of
        // 2.0.
        this.padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, activity.getResources().getDisplayMetrics());
        return this;
    }

    public final TabItem build() {
        TabItem tab = new TabItem();

        // The TabItem above is created before this check, but with no activity no view can be
        // made, so build logs an error and returns null and callers must handle a null tab.
        if (activity == null) {
            Norratia.Logger.error("You must provide a context to build a tab!");
            return null;
        }

        tab.setType(tabType);
        tab.setLabel(text);
        tab.setRequiresInternet(requiresInternet);
        tab.setIndex(index);

        // Uses the orientation the activity requested, not the current rotation, so an activity
        // with an unspecified orientation never counts as landscape.
        boolean isScreenLandscape = activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        // A tablet here means a smallest screen width of at least 600 dp, so a phone 411 dp wide
        // is not one.
        boolean isDeviceTablet = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;


        LinearLayout.LayoutParams layoutParams;
        // Only landscape phones stack tabs vertically: each tab fills the width, takes an equal
        // share of the height through weight 1, and is spaced from the tab above by a top margin.
        // Every other case shares the width equally and spaces tabs with a left margin.
        if (isScreenLandscape && !isDeviceTablet) {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            layoutParams.topMargin = activity.getResources().getDimensionPixelSize(NorratiaUtils.getResourceId("dimen", "norratiaTabbarItemSeparation"));
        }
        else {
            layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            layoutParams.leftMargin = activity.getResources().getDimensionPixelSize(NorratiaUtils.getResourceId("dimen", "norratiaTabbarItemSeparation"));
        }

        if (style == TabStyle.IMAGE) {
            ImageView imageView = new ImageView(activity);
            imageView.setImageResource(imageResId);
            imageView.setBackgroundResource(NorratiaUtils.getResourceId("drawable", "norratia_tab_background_selector"));
            imageView.setLayoutParams(layoutParams);

            // Padding runs along the axis the tab stretches on, left and right for vertical
            // landscape-phone tabs and top and bottom otherwise; the float is truncated to whole
            // pixels.
            if (isScreenLandscape && !isDeviceTablet) {
                imageView.setPadding((int) padding, 0, (int) padding, 0);
            }
            else {
                imageView.setPadding(0, (int) padding, 0, (int) padding);
            }

            tab.setView(imageView);
        }
        else if (style == TabStyle.TEXT) {
            TextView textView = new TextView(activity);
            // Uppercasing with Locale.US keeps the label the same whatever the device locale is.
            textView.setText(tab.getLabel().toUpperCase(Locale.US));

            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.WHITE);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setBackgroundResource(NorratiaUtils.getResourceId("drawable", "norratia_tab_background_selector"));
            textView.setLayoutParams(layoutParams);
            tab.setView(textView);
        }

        return tab;
    }

    /**
     * Hide keyboard
     */
    public static void hideKeyboard(Context context, View view) {
        // Flag 0 asks the input method to hide without extra conditions. The view only supplies a
        // window token, so it has to be attached to the window that holds the keyboard.
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Display a web view of a page.
     * Shows a no-internet dialog instead if no connection is available.
     */
    public static void showWebPage(NorratiaActivity tabbedActivity, final String url) {
        // The anonymous fragment reads its URL from the arguments bundle set below rather than
        // from the url parameter.
        WebFragment fragment = new WebFragment() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View v = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_web"), container, false);

                webView = (CustomWebView) v.findViewById(NorratiaUtils.getResourceId("id", "webView"));
                // JavaScript is turned on and the padded client installed before any load, so the
                // first page already gets both.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new PaddedWebViewClient());
                webView.setBackgroundColor(NorratiaUtils.getColor("norratiaLegalBackground"));

                Bundle args = getArguments();
                if (args != null) {
                    if (args.containsKey("url")) {
                        // The network is checked each time the view is created. With no connection
                        // a NoInternetDialog is shown and nothing loads, so no progress overlay is
                        // added.
                        if (!NorratiaUtils.isNetworkAvailable()) {
                            NoInternetDialog dialog = new NoInternetDialog();
                            dialog.show(getActivity().getFragmentManager(), null);
                        }
                        else {
                            // The overlay goes on the web view's container before loading starts,
                            // so the spinner covers the page while it loads.
                            TabBuilder.showProgress(webView.getWebView());
                            webView.loadUrl(args.getString("url"));
                        }
                    }
                }

                return v;
            }
        };

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        fragment.setArguments(bundle);

        // The page lands on whichever tab is current in the activity's tab fragment manager.
        tabbedActivity.getTabFragmentManager().pushToCurrentTab(fragment);
    }

    /**
     * An overlay progress bar that fills the full screen.
     * This will do nothing if no internet is connected so it's safe to call anytime.
     */
    public static void showProgress(ViewGroup container) {
        if (container == null)  return;

        // Must equal the id in hideProgress, which locates the overlay by it.
        final int PROGRESS_OVERLAY_ID = 31415926;
        View v = container.findViewById(PROGRESS_OVERLAY_ID);
        // Guards against stacking overlays, so a second call while one is showing does nothing.
        if (v != null)  return; // Progress indicator already visible

        // Don't show loading indicator if no internet connected
        if (!NorratiaUtils.isNetworkAvailable())
            return;

        ProgressBar progressBar = new ProgressBar(container.getContext());
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        FrameLayout progressOverlay = new FrameLayout(container.getContext());
        // The overlay fills the container and centres the wrap-content spinner inside it.
        progressOverlay.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        progressOverlay.addView(progressBar);
        progressOverlay.setId(PROGRESS_OVERLAY_ID);
        progressOverlay.setOnTouchListener(new View.OnTouchListener() {
            // Consume touches so they don't propagate to lower layers and e.g. another tab
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // It starts fully transparent and fades to opaque over 100 ms.
        progressOverlay.setAlpha(0);
        progressOverlay.animate().alpha(1).setDuration(100);

        // Added as the last child, so it is drawn above the container's existing children.
        container.addView(progressOverlay);
    }

    /**
     * Hide the previously shown progress indicator from showProgress()
     */
    public static void hideProgress(ViewGroup container) {
        if (container == null)  return;

        // Same id as showProgress, and the fade-out of 200 ms is twice as long as the fade-in.
        final int PROGRESS_OVERLAY_ID = 31415926;
        final int FADE_DURATION_MS = 200;

        View v = container.findViewById(PROGRESS_OVERLAY_ID);

        // With no overlay present nothing happens, so calling this without an earlier showProgress
        // does nothing.
        if (v != null) {
            // The listener is given both the container and the overlay so it can act on them once
            // the fade ends.
            v.animate().alpha(0).setDuration(FADE_DURATION_MS).setListener(new FadeOutListener(container, v));
        }
    }

    // Styles for the tab
    enum TabStyle {
        /**
         * TEXT is the builder's default, and IMAGE is chosen only through setImageResId.
         */
        TEXT, IMAGE
    }
}
