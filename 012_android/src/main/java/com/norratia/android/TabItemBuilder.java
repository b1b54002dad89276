/*
 * Collects a tab's settings through chained setters and turns them into a TabItem. Its view is an
 * ImageView once an icon is set, otherwise a bold white uppercase TextView. The defaults describe
 * a disabled share tab with a text label. build needs an activity to create views and read
 * resources, and it sizes each view for a vertical stack on landscape phones or a horizontal row
 * elsewhere.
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

final class TabItemBuilder {
  private TabItem.TabType type;
  private String label;
  private boolean enabled;
  private int index;
  private Activity activity;
  private ContentType contentType;
  private int iconResId;
  private float padding;

  TabItemBuilder() {
    this.type = TabItem.TabType.SHARE;
    // The label is uppercased here and again in build, once with the English locale and once with
    // the US locale.
    this.label =
        NorratiaUtils.getString("norratiaShare").toUpperCase(Locale.ENGLISH);
    this.enabled = false; // by default, the share tab is not enabled
    this.index = 0;
    this.activity = null;
    this.contentType = ContentType.TEXT;
    this.iconResId = 0;
    this.padding = 0.0f;
  }

  public TabItemBuilder setType(TabItem.TabType tabType) {
    this.type = tabType;
    return this;
  }

  public TabItemBuilder setEnabled(boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  public TabItemBuilder setIndex(int index) {
    this.index = index;
    return this;
  }

  public TabItemBuilder setActivity(Activity activity) {
    this.activity = activity;
    return this;
  }

  public TabItemBuilder setIconResId(int resId) {
    // Choosing an icon switches the content to an image, so the label is kept on the item but
    // never drawn.
    this.contentType = ContentType.IMAGE;
    this.iconResId = resId;
    return this;
  }

  // the requested padding is ignored; tabs always get the default padding
  public TabItemBuilder setPadding(int dipPadding) {
    // setActivity must be called first, since this reads the display metrics. Example: 11 dp at a
    // density of 2.0 becomes 22 pixels.
    this.padding =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            NorratiaTabBar.DEFAULT_TAB_PADDING, activity.getResources()
                .getDisplayMetrics());
    return this;
  }

  /**
   * Returns null when no activity was set. NorratiaTabBar adds the result without checking.
   */
  public TabItem build() {
    TabItem tabItem = new TabItem();

    if (this.activity == null) {
      Norratia.Logger.error("You must provide a context to build a tab!");
      return null;
    }

    tabItem.setType(this.type);
    tabItem.setLabel(this.label);
    tabItem.setEnabled(this.enabled);
    tabItem.setIndex(this.index);

    // Uses the requested orientation, not the current one, so an activity that requests none
    // counts as not landscape.
    boolean isLandscape =
        (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || activity
            .getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    boolean isTabletLayout =
        (activity.getResources().getConfiguration().smallestScreenWidthDp >= 600);

    // generate layout parameters for this tab item
    LinearLayout.LayoutParams params = null;
    // Every tab gets weight 1, so tabs share the bar's length equally. On landscape phones they
    // are stacked top to bottom with a top margin; elsewhere they sit side by side with a left
    // margin.
    if (isLandscape && !isTabletLayout) {
      params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
      params.topMargin =
          activity
              .getResources()
              .getDimensionPixelSize(
                  NorratiaUtils.getResourceId("dimen",
                      "norratiaTabbarItemSeparation"));
    } else {
      params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
      params.leftMargin =
          activity
              .getResources()
              .getDimensionPixelSize(
                  NorratiaUtils.getResourceId("dimen",
                      "norratiaTabbarItemSeparation"));
    }

    // then, render the appropriate input type:
    if (contentType == ContentType.IMAGE) {
      ImageView imageView = new ImageView(activity);
      imageView.setImageResource(iconResId);
      imageView.setLayoutParams(params);
      // Padding goes across the bar's thickness: left and right when tabs are stacked, top and
      // bottom when they sit in a row.
      if (isLandscape && !isTabletLayout) {
        imageView.setPadding((int) padding, 0, (int) padding, 0);
      } else {
        imageView.setPadding(0, (int) padding, 0, (int) padding);
      }
      tabItem.setView(imageView);
    } else if (contentType == ContentType.TEXT) {
      TextView textView = new TextView(activity);
      textView.setText(tabItem.getLabel().toUpperCase(Locale.US));
      textView.setGravity(Gravity.CENTER);
      textView.setTextColor(Color.WHITE);
      textView.setTypeface(null, Typeface.BOLD);
      textView.setLayoutParams(params);
      tabItem.setView(textView);
    }

    return tabItem;
  }

  enum ContentType {
    TEXT, IMAGE
  }
}
