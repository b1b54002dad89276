/*
 * Wraps a WebView inside a RelativeLayout that it fills with a transparent background, and
 * forwards a few common WebView calls to it. On each touch-down, the inner view is scrolled one
 * pixel down and straight back before the event goes on to the WebView. Once
 * listenForLayoutChanges is called, a global layout listener compares the window's visible height
 * with the last height it recorded. When they differ, it shifts this layout with setTranslationY,
 * using the root view's height and the bottom edge of the view with the "norratia_main" id.
 */
package com.norratia.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import app.util.NorratiaUtils;

@SuppressWarnings("deprecation")
public class ClickCorrectWebView extends RelativeLayout {

    /**
     * Created in every constructor before setupWebView runs, because setupWebView sizes it, adds
     * it and attaches the touch listener.
     */
    private WebView webView;
    /**
     * Holds -1 until listenForLayoutChanges records a real height; the layout listener compares
     * each new visible height against it.
     */
    private int lastVisibleHeight = -1;
    /**
     * Filled on the first layout pass after listenForLayoutChanges; while it is null, the listener
     * does nothing else.
     */
    private ViewGroup.LayoutParams originalLayoutParams = null;

    public ClickCorrectWebView(Context context)
    {
        super(context);
        webView = new WebView(context);
        setupWebView();
    }

    public ClickCorrectWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The same attrs go to both this layout and the inner WebView, so XML attributes reach
        // both.
        webView = new WebView(context, attrs);
        setupWebView();
    }

    public ClickCorrectWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        webView = new WebView(context, attrs, defStyle);
        setupWebView();
    }

    private void setupWebView()
    {
        // MATCH_PARENT in both directions makes the WebView cover the whole wrapper.
        ViewGroup.LayoutParams webViewLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webViewLayoutParams);
        webView.setBackgroundColor(Color.TRANSPARENT);
        addView(webView);

        // Work around click issues in WebView by "wiggling" things
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so a disabled view never passes touches to
                // the WebView.
                if (!v.isEnabled()) {
                    return true;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The scroll is saved first so the net position does not change: a scrollY
                        // of 200 goes to 201 and back to 200.
                        int originalScroll = webView.getScrollY();
                        webView.scrollTo(webView.getScrollX(), webView.getScrollY() + 1);
                        webView.scrollTo(webView.getScrollX(), originalScroll);
                }
                // Returning false lets the WebView still handle the touch itself.
                return false;
            }
        });
    }

    public WebView getWebView()
    {
        return webView;
    }

    final void listenForLayoutChanges() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Keyboard handling is only done on API 11 and above.
            return;
        }

        // The baseline is taken before the listener is attached, so the first layout pass moves
        // the view only if the height changed since this call.
        lastVisibleHeight = getVisibleHeight();

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (originalLayoutParams == null) {
                    originalLayoutParams = getLayoutParams();
                }

                if (originalLayoutParams != null) {
                    int height = getVisibleHeight();
                    // The view only moves when the visible height changes and the "norratia_main"
                    // view is found; otherwise lastVisibleHeight is left as it was.
                    if (height != lastVisibleHeight) {
                        // The root view's full height is the reference; the part of it that is not
                        // visible is treated as keyboard height.
                        int originalHeight = getRootView().getHeight();
                        View norratiaRoot = getRootView().findViewById(NorratiaUtils.getResourceId("id", "norratia_main"));
                        if (norratiaRoot != null) {
                            // getBottom is the bottom edge of the norratia_main view in its
                            // parent's coordinates.
                            int tabMenuHeight = norratiaRoot.getBottom();

                            // Example: a root of 1920 with a visible height of 1200 gives 720;
                            // with the norratia_main bottom at 1800, the translation is -720 +
                            // 1920 - 1800 = -600. A visible height of 1920 gives 0 and a
                            // translation of 0.
                            int keyboardHeight = originalHeight - height;
                            if (keyboardHeight > 0) {
    							/* The keyboard is showing */
                                setTranslationY(-keyboardHeight + originalHeight - tabMenuHeight);
                            } else {
    							/* The keyboard is not showing */
                                setTranslationY(-keyboardHeight);
                            }
                            Norratia.Logger.verbose("ClickCorrectWebView", "translating by " + keyboardHeight);
                            // Updated only after a translation, so a pass where norratia_main is
                            // not found is retried on the next layout.
                            lastVisibleHeight = height;
                        }
                    }
                }
            }
        });
    }

    /**
     * Height in pixels of the window's visible display frame, the part of the window not covered
     * by system windows.
     */
    private int getVisibleHeight() {
        Rect rect = new Rect();
        getWindowVisibleDisplayFrame(rect);
        return rect.bottom - rect.top;
    }




    // Exposing some of the more commonly used WebView methods

    /**
     * @see WebView#getSettings()
     */
    public WebSettings getSettings() {
        // These pass straight through to the inner WebView, so callers do not need getWebView for
        // common setup.
        return webView.getSettings();
    }

    /**
     * @see WebView#setWebViewClient(WebViewClient)
     */
    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    /**
     * @see WebView#loadUrl(String)
     */
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * @see WebView#loadData(String, String, String)
     */
    public void loadData(String data, String mimeType, String encoding) {
        webView.loadData(data, mimeType, encoding);
    }

    /**
     * @see WebView#postUrl(String, byte[])
     */
    public void postUrl(String url, byte[] postData) {
        webView.postUrl(url, postData);
    }
}
