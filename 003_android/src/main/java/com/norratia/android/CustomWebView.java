/*
 * Wraps a WebView inside a RelativeLayout, passing its settings, client and load calls through,
 * and adds a pull-to-refresh gesture drawn as a thin bar at the top that widens as the user drags
 * down. The WebView's touch listener drives the gesture: a down event creates the bar, move events
 * resize it and notify every registered PullToRefreshListener once the drag covers the set
 * fraction of this view's height, and an up event removes it. None of this runs until
 * setIsRefreshable(true) is called. Separately, watchLayoutChanges shifts the whole view
 * vertically whenever the window's visible height changes.
 */
package com.norratia.android;

import android.content.Context;
import android.graphics.Rect;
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

import java.util.HashSet;
import app.util.NorratiaUtils;

public class CustomWebView extends RelativeLayout {
  private WebView webView;
  /**
   * -1 until watchLayoutChanges records the first visible height; each layout pass compares
   * against it to detect a change.
   */
  private int lastVisibleHeight = -1;
  /**
   * Captured on the first global layout pass; while it is still null the layout listener does
   * nothing.
   */
  private ViewGroup.LayoutParams originalLayoutParams = null;
  private boolean isRefreshable = false;
  private boolean isPulling = false;
  private float pullStartY;
  /**
   * Fraction of this view's height a drag must cover to trigger a refresh; 0.3 means 300 px on a
   * 1000 px tall view.
   */
  private float refreshDistanceFraction = 0.3f;
  /**
   * A set, so adding the same listener twice registers it once; the order in which listeners are
   * notified is unspecified.
   */
  private HashSet<PullToRefreshListener> refreshListeners = new HashSet<PullToRefreshListener>();
  
  public CustomWebView(Context context) {
    super(context);
    webView = new WebView(context);
    setUpWebView();
  }

  public CustomWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    webView = new WebView(context, attrs);
    setUpWebView();
  }
  
  public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    webView = new WebView(context, attrs, defStyle);
    setUpWebView();
  }
  
  private void setUpWebView() {
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    webView.setLayoutParams(params);
    // Fully transparent, so this layout's own background shows through.
    webView.setBackgroundColor(0x00000000);
    this.addView(webView);

    webView.setOnTouchListener(new OnTouchListener() {
       public boolean onTouch(View theView, MotionEvent event) {
         // A disabled view consumes every touch, so the WebView receives none.
         if (!theView.isEnabled()) {
           return true;
         }
         switch (event.getAction()) {
           case MotionEvent.ACTION_DOWN:
             int currentScrollY = webView.getScrollY();
               // force scroll recalculation
             webView.scrollTo(webView.getScrollX(), webView.getScrollY() + 1);
             webView.scrollTo(webView.getScrollX(), currentScrollY);
         }
         
         // The pull handling below runs only after setIsRefreshable(true); the listener returns
         // false at the end so the WebView still scrolls and handles the event itself.
         if (isRefreshable) {
           switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
              isPulling = true;
              pullStartY = event.getY();
              // Id 100 marks the single indicator bar, created only when none exists and this
              // layout is not scrolled. It starts with zero width and a height of 4 px per 160 dpi
              // of horizontal density, e.g. 8 px at 320 xdpi.
              if ((findViewById(100) == null) && (getScrollY() == 0)) {
                LayoutParams pullIndicatorParams = new LayoutParams(0,
                    Math.round(4 * (getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT)));
                pullIndicatorParams.addRule(ALIGN_PARENT_TOP);
                pullIndicatorParams.addRule(CENTER_HORIZONTAL);
                LinearLayout pullIndicator = new LinearLayout(getContext());
                pullIndicator.setLayoutParams(pullIndicatorParams);
                pullIndicator.setId(100);
                pullIndicator.setBackgroundResource(NorratiaUtils.
                    getResourceId("color", "norratiaButtonActive"));
                addView(pullIndicator);
                return false;
              }
              break;
             
             // Lifting the finger ends the gesture and drops any bar that did not reach the
             // threshold.
             case MotionEvent.ACTION_UP:
               isPulling = false;
               View pullIndicator3 = findViewById(100);
               if (pullIndicator3 != null) {
                 removeView(pullIndicator3);
                 return false;
               }
               break;
               
             case MotionEvent.ACTION_MOVE:
               if (isPulling) {
                 // The bar only grows while the page is at its top and cannot scroll further up.
                 if (!webView.canScrollVertically(-1)) {
                   LinearLayout pullIndicator = (LinearLayout) findViewById(100);
                   if (pullIndicator != null) {
                     float pullAmount = event.getY() - pullStartY;
                     // Dragging above the start point moves the start up with the finger, so a
                     // later downward drag is measured from the highest point reached.
                     if (pullAmount < 0) {
                       pullStartY = pullStartY + pullAmount;
                       pullAmount = 0;
                     }
                     // Clamped to 0..1. Example: height 1000, fraction 0.3 and a 75 px drag give
                     // 75 / 300 = 0.25.
                     float refreshFraction = Math.min(Math.max(pullAmount / (getHeight() * refreshDistanceFraction), 0f), 1.0f);
                     // At full distance the bar is removed before the listeners run, so later move
                     // events find no bar and the refresh fires once per gesture.
                     if (refreshFraction == 1.0f) {
                       Norratia.Logger.verbose("CustomWebView", "Reloading page.");
                       removeView(pullIndicator);
                       for (PullToRefreshListener listener : refreshListeners) {
                         listener.onRefresh();
                       }
                     }
                     RelativeLayout.LayoutParams updateLayoutParams = (RelativeLayout.LayoutParams) pullIndicator.getLayoutParams();
                     // The square root makes the bar widen quickly at first: a fraction of 0.25
                     // gives half the view width.
                     updateLayoutParams.width = (int) (getWidth() * Math.pow(refreshFraction, 0.5));
                     pullIndicator.setLayoutParams(updateLayoutParams);
                   }
                 }
               }
           }
         }
         return false;
       }
     });
  }
  
  public void setIsRefreshable(boolean refreshable) {
    isRefreshable = refreshable;
  }
  
  public void setRefreshDistanceHeightFraction(float height) {
    refreshDistanceFraction = height;
  }
  
  public WebView getWebView() {
    return webView;
  }
  
  /**
   * Only on Honeycomb or later; on older versions no listener is added and the view never shifts.
   */
  final void watchLayoutChanges() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
      lastVisibleHeight = getVisibleHeight();
      
      this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
          if (originalLayoutParams == null) {
            originalLayoutParams = getLayoutParams();
          }
          if (originalLayoutParams == null) {
            return;
          }
          
          // get the visible height of parent view
          final int currentlyVisibleHeight = getVisibleHeight();

          // if the visible height has changed, shift this view
          // to fit the newly available area
          if (currentlyVisibleHeight != lastVisibleHeight) {
            // Holds the root view's full height, not a difference.
            final int heightDifference = CustomWebView.this.getRootView().getHeight();
            View mainView = CustomWebView.this.getRootView().findViewById(NorratiaUtils.
                getResourceId("id", "norratia_main"));

            // When the main view is missing, lastVisibleHeight stays unchanged so the next layout
            // pass tries again.
            if (mainView != null) {
              int viewBottom = mainView.getBottom();
              // diff is the height hidden from the window, e.g. root 1920 and visible 1100 give
              // 820. When positive, the translation works out to visible height minus the main
              // view's bottom, so 1100 - 1800 = -700 lifts the view by 700 px; otherwise it is
              // visible height minus root height.
              final int diff = heightDifference - currentlyVisibleHeight;
              if (diff > 0) {
                setTranslationY(-diff+heightDifference-viewBottom);
              }
              else {
                setTranslationY(-diff);
              }
              Norratia.Logger.verbose("ClickCorrectWebView", "translating by " + diff);

              // save current visible height
              lastVisibleHeight = currentlyVisibleHeight;
            }
          }
        }
      });
    }
  }
  
  /**
   * Height of the window's visible display frame, measured from its top edge to its bottom edge.
   */
  private final int getVisibleHeight() {
    Rect r = new Rect();
    this.getWindowVisibleDisplayFrame(r);
    return (r.bottom - r.top);
  }
  
  public WebSettings getSettings() {
    return webView.getSettings();
  }
  
  public void setWebViewClient(WebViewClient webViewClient) {
    webView.setWebViewClient(webViewClient);
  }
  
  public void loadUrl(String url) {
    webView.loadUrl(url);
  }
  
  public void loadData(String data, String mimeType, String encoding) {
    webView.loadData(data, mimeType, encoding);
  }
  
  public void postUrl(String url, byte[] postData) {
    webView.postUrl(url, postData);
  }
 
  public void addPullToRefreshListener(PullToRefreshListener listener) {
    refreshListeners.add(listener);
  }

  public void removePullToRefreshListener(PullToRefreshListener listener) {
    refreshListeners.remove(listener);
  }

  interface PullToRefreshListener {
    void onRefresh();
  }
}
