/*
 * Wraps a WebView in a RelativeLayout, passes loading and settings calls through to it, and adds a
 * pull-to-refresh bar and a keyboard-driven vertical shift. Every constructor installs a touch
 * listener on the inner WebView. When refreshing is enabled, a press at the top adds a thin bar
 * that widens as the finger pulls down and notifies the registered listeners once it reaches full
 * width. initKeyboardTranslator must be called separately to turn on the shift. After destroy the
 * inner WebView is gone, so the pass-through methods must not be called.
 */
package com.norratia.android.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norratia.android.Norratia;

import java.util.HashSet;
import app.util.NorratiaUtils;

@SuppressLint("ClickableViewAccessibility")
public class CustomWebView extends RelativeLayout {
    private WebView webView;
    /**
     * Holds the last visible window height seen, not a keyboard size. It is -1 until
     * initKeyboardTranslator records a first value.
     */
    private int keyboardHeight = -1;
    /**
     * Captured lazily only to tell whether layout params exist yet; its value is never applied.
     */
    private ViewGroup.LayoutParams originalLayoutParams = null;

    private boolean refreshable = false;
    private boolean pulling = false;
    private float pullStartY;
    /**
     * Fraction of this view's height the finger must travel down to trigger a refresh. 0.3 on a
     * 1000 px view means 300 px.
     */
    private float refreshFraction = 0.3f;
    /**
     * A set, so adding the same listener twice registers it once, and the order of notification is
     * unspecified.
     */
    private HashSet<PullToRefreshListener> refreshListeners = new HashSet<PullToRefreshListener>();

    public CustomWebView(Context context) {
        super(context);

        this.webView = new WebView(context);
        this.setupTouchHandling();
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The same attributes and style go to both the container and the inner WebView.
        this.webView = new WebView(context, attrs);
        this.setupTouchHandling();
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.webView = new WebView(context, attrs, defStyle);
        this.setupTouchHandling();
    }

    private void setupTouchHandling() {
        this.webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.addView(this.webView);

        this.webView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming events while the WebView is disabled stops it from reacting to them.
                if (!v.isEnabled()) {
                    return true;
                }

                switch (event.getAction()) {
                // Scrolls down one pixel and straight back on each press, so the final scroll
                // position is unchanged.
                case MotionEvent.ACTION_DOWN:
                    int oldY = CustomWebView.this.webView.getScrollY();
                    CustomWebView.this.webView.scrollTo(CustomWebView.this.webView.getScrollX(),
                            CustomWebView.this.webView.getScrollY() + 1);
                    CustomWebView.this.webView.scrollTo(CustomWebView.this.webView.getScrollX(), oldY);
                    break;
                }

                if (!CustomWebView.this.refreshable) {
                    // Returning false here and at the end leaves every event to the WebView's own
                    // scrolling and clicks.
                    return false;
                }

                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    CustomWebView.this.pulling = true;
                    CustomWebView.this.pullStartY = event.getY();

                    // The bar starts at zero width. It is added only when none exists and this
                    // container itself is unscrolled, and id 100 is how later events find it.
                    if (CustomWebView.this.findViewById(100) == null && CustomWebView.this.getScrollY() == 0) {
                        int refreshBarHeightDp = 4;

                        DisplayMetrics metrics = CustomWebView.this.getContext().getResources().getDisplayMetrics();
                        // Converts 4 dp using the horizontal xdpi rather than the density value.
                        // At xdpi 320 the bar is 4 × 2 = 8 px tall.
                        int refreshBarHeightPx = Math.round(refreshBarHeightDp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));

                        LayoutParams lp = new RelativeLayout.LayoutParams(0, refreshBarHeightPx);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        LinearLayout refreshView = new LinearLayout(CustomWebView.this.getContext());
                        refreshView.setLayoutParams(lp);
                        refreshView.setId(100);
                        refreshView.setBackgroundResource(NorratiaUtils.getResourceId("color", "norratiaButtonActive"));

                        CustomWebView.this.addView(refreshView);
                    }

                    break;

                case MotionEvent.ACTION_UP:
                    // Lifting the finger ends the pull and removes any bar still showing, without
                    // notifying listeners.
                    CustomWebView.this.pulling = false;

                    View updater = CustomWebView.this.findViewById(100);
                    if (updater != null) {
                        CustomWebView.this.removeView(updater);
                    }

                    break;

                case MotionEvent.ACTION_MOVE:
                    if (CustomWebView.this.pulling) {
                        LinearLayout pullBar = (LinearLayout) CustomWebView.this.findViewById(100);
                        if (pullBar != null) {
                            // Progress only advances while the page cannot scroll further up, so a
                            // drag that scrolls content does not count.
                            if (!CustomWebView.this.webView.canScrollVertically(-1)) {
                                float pullFactor = event.getY() - CustomWebView.this.pullStartY;
                                // Moving above the start point drags the start point up with the
                                // finger, so pulling back down is measured from the highest point
                                // reached.
                                if (pullFactor < 0) {
                                    CustomWebView.this.pullStartY = CustomWebView.this.pullStartY + pullFactor;
                                    pullFactor = 0f;
                                }
                                // Scales the pull to the trigger distance. On a 1000 px view with
                                // fraction 0.3, a 75 px pull gives 0.25.
                                pullFactor = pullFactor / (CustomWebView.this.getHeight() * CustomWebView.this.refreshFraction);
                                pullFactor = Math.min(Math.max(pullFactor, 0), 1);

                                // At full progress the bar is removed before listeners run. Later
                                // moves in the same gesture find no bar, so the refresh fires at
                                // most once per press.
                                if (pullFactor == 1) {
                                    Norratia.Logger.verbose(
                                        "CustomWebView",
                                        "Reloading page.");
                                    CustomWebView.this.removeView(pullBar);
                                    for (PullToRefreshListener l : CustomWebView.this.refreshListeners) {
                                        l.pulledToRefresh();
                                    }
                                }

                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pullBar.getLayoutParams();
                                // Width grows with the square root of progress, so 0.25 already
                                // fills half the width and the bar moves fastest early in the
                                // pull.
                                lp.width = (int) (CustomWebView.this.getWidth() * Math.pow(pullFactor, 0.5));
                                pullBar.setLayoutParams(lp);
                            }
                        }

                    }
                    break;
                }

                return false;
            }

        });
    }

    /**
     * A second call does nothing because the field is already null.
     */
    public void destroy() {
        if (this.webView != null) {
            this.removeView(this.webView);
            this.webView.removeAllViews();
            this.webView.destroy();
            this.webView = null;
        }
    }

    public void setIsRefreshable(boolean refreshable) {
        this.refreshable = refreshable;
    }

    public void setRefreshDistanceHeightFraction(float refreshFraction) {
        this.refreshFraction = refreshFraction;
    }

    public WebView getWebView() {
        return this.webView;
    }

    /**
     * Translates this view when the visible window height changes, keeping content above the
     * keyboard. It works only on Honeycomb and later, and needs a view with id norratia_main in the
     * root.
     */
    public void initKeyboardTranslator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.keyboardHeight = getVisibleHeight();
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (CustomWebView.this.originalLayoutParams == null) {
                        CustomWebView.this.originalLayoutParams = CustomWebView.this.getLayoutParams();
                    }
                    if (CustomWebView.this.originalLayoutParams == null) {
                        return;
                    }

                    int visibleHeight = CustomWebView.this.getVisibleHeight();
                    // Skips layouts where the visible height has not changed since the last
                    // adjustment.
                    if (visibleHeight == CustomWebView.this.keyboardHeight) {
                        return;
                    }

                    int rootHeight = CustomWebView.this.getRootView().getHeight();
                    View mainView;
                    // With no norratia_main view in the root, nothing is shifted and the stored
                    // height is not updated, so the check repeats on each layout.
                    if ((mainView = CustomWebView.this.getRootView().findViewById(NorratiaUtils.getResourceId("id", "norratia_main"))) == null) {
                        return;
                    }
                    int bottom = mainView.getBottom();

                    // With root 1920, visible 1200 and norratia_main ending at 1800, the shift is
                    // -720 + 120 = -600 px.
                    if (rootHeight - visibleHeight > 0) {
                        // When the keyboard is up, the shift is the keyboard height minus the gap
                        // below norratia_main.
                        CustomWebView.this.setTranslationY(-(rootHeight - visibleHeight) + rootHeight - bottom);
                    } else {
                        // When the visible height is at least the root height, this gives a shift
                        // of zero or downward.
                        CustomWebView.this.setTranslationY(-(rootHeight - visibleHeight));
                    }
                    // The logged amount is the raw height difference, not the translation actually
                    // applied.
                    Norratia.Logger.verbose(
                        "ClickCorrectWebView",
                        "translating by " + (rootHeight - visibleHeight));

                    // The listener is never removed, so it runs on every global layout, and each
                    // further call to initKeyboardTranslator adds another.
                    CustomWebView.this.keyboardHeight = visibleHeight;
                };
            });
        }
    }

    private int getVisibleHeight() {
        // Measures the window's visible display frame, which shrinks when the soft keyboard covers
        // part of the window.
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    public WebSettings getSettings() {
        return this.webView.getSettings();
    };

    public void setWebViewClient(WebViewClient client) {
        this.webView.setWebViewClient(client);
    }

    public void loadUrl(String url) {
        this.webView.loadUrl(url);
    }

    public void loadData(String data, String mimeType, String encoding) {
        this.webView.loadData(data, mimeType, encoding);
    }

    public void postUrl(String url, byte[] postData) {
        this.webView.postUrl(url, postData);
    }

    public static interface PullToRefreshListener {
        abstract public void pulledToRefresh();
    }

    public void addPullToRefreshListener(PullToRefreshListener refreshListener) {
        this.refreshListeners.add(refreshListener);
    }

    public void removePullToRefreshListener(PullToRefreshListener refreshListener) {
        this.refreshListeners.remove(refreshListener);
    }
}
