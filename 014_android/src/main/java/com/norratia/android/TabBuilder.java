/*
 * Fluent builder that turns its settings into a TabItem whose view is either an icon ImageView or
 * a bold white text label. build() lays the view out by orientation. On a phone asked for
 * landscape, tabs are stacked vertically with a top margin; otherwise they sit side by side with a
 * left margin. Either way each tab takes an equal share through weight 1. setActivity must come
 * before setPaddingDp, which reads the activity's display metrics.
 */
package com.norratia.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import app.util.NorratiaUtils;

final class TabBuilder {
    private TabItem.TabType type = TabItem.TabType.SHARE;
    /**
     * The default label is the norratiaShare string in upper case, used unless some other setter
     * changes it.
     */
    private String label = NorratiaUtils.getString("norratiaShare").toUpperCase(Locale.ENGLISH);
    private boolean selected = false;
    private int index = 0;
    private Activity activity = null;
    /**
     * Starts as TEXT. setIconResource switches it to IMAGE, and no setter switches it back.
     */
    private ContentType contentType = ContentType.TEXT;
    private int iconResource = 0;
    /**
     * Padding in pixels, already converted from dp. build() truncates it to int, so 11 dp at
     * density 1.5 gives 16.5 and then 16 px.
     */
    private float iconPadding = 0F;
    private int textSize = 0;
    private boolean requiresInternet = false;

    public final TabBuilder setType(TabItem.TabType type) {
        this.type = type;
        return this;
    }

    public final TabBuilder setSelected(boolean selected) {
        this.selected = selected;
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

    public final TabBuilder setIconResource(int iconResource) {
        this.contentType = ContentType.IMAGE;
        this.iconResource = iconResource;
        return this;
    }

    /**
     * Text size in sp for a text tab; 0 keeps the TextView's default size.
     */
    public final TabBuilder setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public final TabBuilder setRequiresInternet(boolean requiresInternet) {
        this.requiresInternet = requiresInternet;
        return this;
    }

    public final TabBuilder setPaddingDp(int paddingDp) {
        // The argument is ignored and 11 dp is always used.
        // For example, at density 2.0 this gives 22 px.
        this.iconPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11.0F, activity.getResources().getDisplayMetrics());
        return this;
    }

    public final TabItem build() {
        TabItem item = new TabItem();
        // Without an activity no view can be made, so build logs the problem and returns null
        // instead of a tab.
        if (this.activity == null) {
            Norratia.Logger.error("You must provide a context to build a tab!");
            return null;
        }
        item.setType(this.type);
        item.setLabel(this.label);
        item.setSelected(this.selected);
        item.setIndex(this.index);
        item.setRequiresInternet(this.requiresInternet);
        boolean isLandscape = activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        // A device counts as a tablet when its smallest width is at least 600 dp. For example, a
        // 360 dp phone asked for landscape gets the stacked layout, while a 600 dp tablet always
        // gets the side-by-side one.
        boolean isTablet = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        LinearLayout.LayoutParams layoutParams;
        if ((isLandscape) && (!isTablet)) {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F);
            layoutParams.topMargin = activity.getResources().getDimensionPixelSize(NorratiaUtils.getResourceId("dimen",
                    "norratiaTabbarItemSeparation"));
        } else {
            layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
            layoutParams.leftMargin = activity.getResources().getDimensionPixelSize(NorratiaUtils.getResourceId(
                    "dimen", "norratiaTabbarItemSeparation"));
        }
        if (this.contentType == ContentType.IMAGE) {
            ImageView view = new ImageView(activity);
            view.setImageResource(this.iconResource);
            view.setLayoutParams(layoutParams);
            // Padding goes left and right when tabs are stacked vertically, and top and bottom
            // when they sit side by side.
            if ((isLandscape) && (!isTablet)) {
                view.setPadding((int) this.iconPadding, 0, (int) this.iconPadding, 0);
            }
            else {
                view.setPadding(0, (int) this.iconPadding, 0, (int) this.iconPadding);
            }
            item.setView(view);
        }
        else if (this.contentType == ContentType.TEXT) {
            TextView view = new TextView(activity);
            // The label is upper-cased again here with Locale.US, whatever case the item's label
            // has.
            view.setText(item.getLabel().toUpperCase(Locale.US));
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.WHITE);
            view.setTypeface(null, Typeface.BOLD);
            // Negative sizes are skipped too, since only values above zero are applied.
            if (this.textSize > 0) {
                view.setTextSize(this.textSize);
            }

            view.setLayoutParams(layoutParams);
            item.setView(view);
        }
        return item;
    }

    enum ContentType {
        TEXT,
        IMAGE
    }
}
