/*
 * Builds TabItem objects whose view is either a bold white text label or an image, sized to share
 * a tab bar evenly. It also holds static helpers to hide the keyboard, to push a web page fragment
 * onto the current tab, and to show or hide a spinner overlay on any ViewGroup. Setters on one
 * builder instance build up state that build() reads. setActivity must come before setPaddingDp
 * and build, since both read the activity's resources. openUrlFragment calls showLoadingOverlay
 * before loading its URL, and the show and hide helpers find the overlay by the same fixed view
 * id.
 */
package com.norratia.android.ui.status;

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

import com.norratia.android.Norratia;
import com.norratia.android.TabItem;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.account.WebViewFragment;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.views.CustomWebView;
import com.norratia.android.ui.components.PaddedWebViewClient;
import com.norratia.android.ui.util.FadeOutListener;

import java.util.Locale;
import app.util.NorratiaUtils;

/**
 * Fluent builder for one TabItem. Setters return this, and build() returns null when no
 * activity was set.
 */
public class TabBuilder {
    private TabItem.TabType tabType = TabItem.TabType.SHARE;
    /**
     * No setter changes the label, so every built tab carries this share string. It is upper-cased
     * here with Locale.ENGLISH and again with Locale.US when a text view is made.
     */
    private String  label         = NorratiaUtils.getString("norratiaShare").toUpperCase(Locale.ENGLISH);
    private boolean requiresInternet    = false;
    private int     index         = 0;
    private Activity activity     = null;
    /**
     * Stays TEXT unless setImageResId is called, and nothing switches it back.
     */
    private TabStyle style        = TabStyle.TEXT;
    private int     imageResId    = 0;
    /**
     * Holds pixels once setPaddingDp has run and stays 0 otherwise. Only image tabs read it.
     */
    private float   paddingDp     = 0f;

    enum TabStyle {
        TEXT, IMAGE
    }

    ;

    public final TabBuilder setTabType(TabItem.TabType tabType) {
        this.tabType = tabType;
        return this;
    }

    public final TabBuilder setRequiresInternet(boolean requiresInternet) {
        this.requiresInternet = requiresInternet;
        return this;
    }

    public final TabBuilder setIndex(int index) {
        this.index = index;
        return this;
    }

    public final TabBuilder setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * Choosing an image switches the tab to IMAGE style as well as storing the resource.
     */
    public final TabBuilder setImageResId(int resId) {
        style = TabStyle.IMAGE;
        this.imageResId = resId;
        return this;
    }

    public final TabBuilder setPaddingDp(int dp) {
        // The conversion reads the activity's display metrics, so setActivity must come first or
        // this throws a NullPointerException. At density 2.0 the stored padding is 22 pixels.
        paddingDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11,
            this.activity.getResources().getDisplayMetrics());
        return this;
    }

    public final TabItem build() {
        TabItem tab = new TabItem();
        // The TabItem made above is dropped when no activity was set, and callers must handle the
        // null result.
        if (null == this.activity) {
            Norratia.Logger.error("You must provide a context to build a tab!");
            return null;
        }

        tab.setType(tabType);
        tab.setLabel(label);
        tab.setRequiresInternet(this.requiresInternet);
        tab.setIndex(this.index);

        // Uses the orientation the activity requested, not the current rotation, so an unspecified
        // or sensor orientation counts as not landscape here.
        boolean landscapeOrientation = (this.activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || this.activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        // A smallest width of 600 dp or more counts as a large display.
        boolean largeDisplay = this.activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;

        LinearLayout.LayoutParams tabParameters;
        // Only small screens set to landscape stack tabs as a column: full width, zero height with
        // weight 1, spaced by a top margin. A 360 dp phone requesting reverse landscape gets the
        // column. A 600 dp tablet in landscape keeps the row, with zero width, weight 1 and a left
        // margin.
        if (landscapeOrientation && !largeDisplay) {
            tabParameters = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, 0, 1.0f);
            tabParameters.topMargin = this.activity.getResources().getDimensionPixelSize(NorratiaUtils.getResourceId("dimen", "norratiaTabbarItemSeparation"));
        } else {
            tabParameters = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
            tabParameters.leftMargin = this.activity.getResources().getDimensionPixelSize(NorratiaUtils.getResourceId("dimen", "norratiaTabbarItemSeparation"));
        }

        if (style == TabStyle.IMAGE) {
            ImageView tabView = new ImageView(this.activity);
            tabView.setImageResource(imageResId);

            tabView.setBackgroundResource(NorratiaUtils.getResourceId("drawable", "norratia_tab_background_selector"));

            tabView.setLayoutParams(tabParameters);

            // Padding goes on the axis the tabs are laid out along: left and right in the column,
            // top and bottom in the row.
            if (landscapeOrientation && !largeDisplay) {
                tabView.setPadding((int) paddingDp, 0, (int) paddingDp, 0);
            } else {
                tabView.setPadding(0, (int) paddingDp, 0, (int) paddingDp);
            }

            tab.setView(tabView);
        } else if (style == TabStyle.TEXT) {
            TextView tabView = new TextView(this.activity);
            tabView.setText(tab.getLabel().toUpperCase(Locale.US));
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextColor(Color.WHITE);
            tabView.setTypeface(null, Typeface.BOLD);

            tabView.setBackgroundResource(NorratiaUtils.getResourceId("drawable", "norratia_tab_background_selector"));

            tabView.setLayoutParams(tabParameters);

            tab.setView(tabView);
        }
        return tab;
    }

    public static void hideKeyboard(Context context, View view){
        // The view's window token selects which window's soft keyboard is hidden.
        InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void openUrlFragment(NorratiaActivity context, String url) {
        // The anonymous fragment reads its URL from the arguments bundle set below, so those
        // arguments must be in place before its view is created.
        WebViewFragment newFrag = new WebViewFragment() {
            @Override
            @SuppressLint("SetJavaScriptEnabled")
            public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View frag = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_web"), container, false);

                this.webView = (CustomWebView) frag.findViewById(NorratiaUtils.getResourceId("id", "webView"));
                // JavaScript is switched on for every page opened this way.
                this.webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new PaddedWebViewClient()
);
                webView.setBackgroundColor(NorratiaUtils.getColor("norratiaLegalBackground"));

                Bundle args = getArguments();
                if (args != null) {
                    // With no bundle or no url key the web view stays empty, and no dialog or
                    // spinner is shown.
                    if (args.containsKey("url")) {
                        // When NorratiaUtils.isNetworkAvailable() returns false, a NoInternetDialog is shown and the
                        // URL is not loaded.
                        if (!NorratiaUtils.isNetworkAvailable()) {
                            NoInternetDialog dialog = new NoInternetDialog();
                            dialog.show(getActivity().getFragmentManager(), null);
                        } else {
                            // The spinner overlay goes over the inner WebView before the load
                            // starts. Nothing in this fragment removes it.
                            TabBuilder.showLoadingOverlay(webView.getWebView());

                            this.webView.loadUrl(args.getString("url"));
                        }
                    }
                }

                return frag;
            }
        };

        Bundle data = new Bundle();
        data.putString("url", url);
        newFrag.setArguments(data);

        // The fragment is pushed onto whichever tab is current at the time of the call.
        context.getTabFragmentManager().pushToCurrentTab(newFrag);
    }

    /**
     * Adds a full-size spinner overlay that swallows touches. It does nothing for a null view, for
     * a view that already has the overlay, or when NorratiaUtils.isNetworkAvailable() returns false.
     */
    public static void showLoadingOverlay(ViewGroup v) {
        if (null == v) return;
        // The fixed id is the only link between show and hide. Any other view in the subtree using
        // it would stop the overlay from being added and would be faded by hideLoadingOverlay.
        if (v.findViewById(31415926) != null) return;

        if (!NorratiaUtils.isNetworkAvailable()) return;

        ProgressBar spinner = new ProgressBar(v.getContext());
        spinner.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        FrameLayout overlay = new FrameLayout(v.getContext());
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        overlay.addView(spinner);
        // Click-catcher to block interaction
        overlay.setId(31415926);
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // Animate the overlay fading in quickly
        final int animTime = 100;
        overlay.setAlpha(0f);
        overlay.animate().alpha(1f).setDuration(animTime);

        // Added as the last child, so it draws above the existing children.
        v.addView(overlay);
    }

    public static void hideLoadingOverlay(ViewGroup v) {
        if (null == v) return;
        View overlay = v.findViewById(31415926);
        // With no overlay found this does nothing, so calling it twice or without a prior show has
        // no effect.
        if (null == overlay) return;
        // Animate the overlay fading out quickly
        final int animTime = 200;
        // The overlay stays attached, with its id, during the 200 ms fade. A showLoadingOverlay
        // call in that window returns early and adds no new overlay. FadeOutListener receives both
        // the parent and the overlay.
        overlay.animate().alpha(0f).setDuration(animTime).setListener(new FadeOutListener(v, overlay));
    }
}
