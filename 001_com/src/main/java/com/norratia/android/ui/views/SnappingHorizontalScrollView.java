package com.norratia.android.ui.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * HorizontalScrollView that handles each item as unit to which the scroll position snaps after swiping.
 * This customizable horizontal scroll view has two major functionalities.
 * 1. Snapping - when user stops swiping this view automatically snaps the scroll position to a multiple of the snap unit
 * px of snap unit of this view can be adjusted using {@code setInterval}
 * 2. OnFirstItemChangeListener - Notifies {@link OnFirstItemChangeListener#onFirstItemChanged(int)} when the first item of snapping is changed.
 */
public class SnappingHorizontalScrollView extends HorizontalScrollView implements Animator.AnimatorListener {
    public interface OnFirstItemChangeListener {
        void onFirstItemChanged(int itemIndex);
    }

    /**
     * Told which adapter items are the first and the last one in view.
     */
    public interface OnVisibleItemPositionChangedListener {
        void onFirstVisibleItemPositionChanged(int position);
        void onLastVisibleItemPositionChanged(int position);
    }

    private float scrollSpeed;
    private double snapSpeedThreshold = 500; // in px/s
    private boolean touching = false;
    private boolean snapping = false;
    private long lastScrollTime = 0;
    private int scrollDirection = 1;
    private ObjectAnimator snapAnimator;
    private int itemInterval = 0; // in px
    private OnFirstItemChangeListener firstItemChangeListener;
    private int firstItemIndex = 0;
    private ListAdapter adapter;
    private LinearLayout itemContainer;
    private AdapterView.OnItemClickListener itemClickListener;
    private OnVisibleItemPositionChangedListener visibleItemListener;
    private int firstVisiblePosition = -1;
    private int lastVisiblePosition = -1;
    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populateItems();
        }

        @Override
        public void onInvalidated() {
            populateItems();
        }
    };

    public SnappingHorizontalScrollView(Context context) {
        super(context);
    }

    public SnappingHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnappingHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Set snapping unit. If you set this to 100 then this view will adjust to automatically scroll to the number multiple of 100px of current scroll position.
     * @param interval of snapping (px)
     */
    public void setInterval(int interval) {
        itemInterval = interval;
    }

    /**
     * Set the speed threshold to perform snapping.
     * @param threshold (px/s)
     */
    public void setSnappingSpeedThreshold(int threshold) {
        this.snapSpeedThreshold = threshold;
    }

    /**
     * Shows one view per adapter item in a row inside this view, rebuilt whenever the adapter's
     * data changes. The snapping unit becomes the width the items declare.
     * @param adapter the items to show
     */
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(adapterObserver);
        }
        this.adapter = adapter;
        if (itemContainer == null) {
            itemContainer = new LinearLayout(getContext());
            itemContainer.setOrientation(LinearLayout.HORIZONTAL);
            removeAllViews();
            addView(itemContainer, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (adapter != null) {
            adapter.registerDataSetObserver(adapterObserver);
        }
        populateItems();
    }

    /**
     * Set listener for taps on the adapter's items; the parent passed to it is null.
     * @param listener
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Set listener for changes of the first and last item in view.
     * @param listener
     */
    public void setOnVisibleItemIndexChangedListener(OnVisibleItemPositionChangedListener listener) {
        visibleItemListener = listener;
    }

    private void populateItems() {
        itemContainer.removeAllViews();
        firstVisiblePosition = -1;
        lastVisiblePosition = -1;
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View item = adapter.getView(position, null, itemContainer);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(null, view, position, adapter.getItemId(position));
                    }
                }
            });
            ViewGroup.LayoutParams params = item.getLayoutParams();
            // Each item snaps as one unit, so the interval follows the width the items declare.
            if (params != null && params.width > 0) {
                itemInterval = params.width;
            }
            itemContainer.addView(item);
        }
        notifyVisibleItems();
    }

    private void notifyVisibleItems() {
        if (visibleItemListener == null || adapter == null || itemInterval <= 0 || adapter.getCount() == 0) {
            return;
        }
        int first = Math.min(getScrollX() / itemInterval, adapter.getCount() - 1);
        int last = Math.min(Math.max(getScrollX() + getWidth() - 1, 0) / itemInterval, adapter.getCount() - 1);
        if (first != firstVisiblePosition) {
            firstVisiblePosition = first;
            visibleItemListener.onFirstVisibleItemPositionChanged(first);
        }
        if (last != lastVisiblePosition) {
            lastVisiblePosition = last;
            visibleItemListener.onLastVisibleItemPositionChanged(last);
        }
    }

    /**
     * Set listener for first item change.
     * @param listener
     */
    public void setOnFirstItemChangeListener(OnFirstItemChangeListener listener) {
        firstItemChangeListener = listener;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE) {
            touching = true;
            // A new touch cancels a running snap so the user takes control at once, and
            // onAnimationCancel clears the snapping flag.
            if (snapAnimator != null)
                snapAnimator.cancel();
        }
        else if (e.getAction() == MotionEvent.ACTION_UP) {
            touching = false;
            // A slow release snaps right away. A fast release is left to the fling and snaps once
            // the speed drops in onScrollChanged.
            if (!snapping && scrollSpeed < snapSpeedThreshold)
                snapToItem();
        }
        return super.onTouchEvent(e);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        long cur = System.nanoTime();
        // Speed is the pixel delta divided by the seconds since the previous scroll callback, e.g.
        // 12px over 0.02s gives 600 px/s. On the first callback lastScrollTime is still 0, so the
        // elapsed time is huge and the speed comes out near zero.
        scrollSpeed = Math.abs((l - oldl) / ((float)(cur - lastScrollTime) / 1000000000f));
        if (l - oldl != 0)
            scrollDirection = l - oldl > 0 ? 1 : -1;
        lastScrollTime = cur;

        // A slow scroll with no finger down, such as the tail of a fling, triggers the snap. The
        // snapping flag keeps the animator's own scrollX updates from starting another snap.
        if (!touching && !snapping && scrollSpeed < snapSpeedThreshold)
            snapToItem();

        notifyVisibleItems();

        // Compute first item index and notify to the listener
        int firstItemIndex = itemInterval > 0 ? getScrollX() / itemInterval : this.firstItemIndex;

        if (firstItemIndex != this.firstItemIndex) {
            this.firstItemIndex = firstItemIndex;
            if (firstItemChangeListener != null)
                firstItemChangeListener.onFirstItemChanged(this.firstItemIndex);
        }
    }

    private void snapToItem() {
        if (snapAnimator != null && snapAnimator.isRunning()) {
            return;
        }
        int cur = getScrollX();
        // fling(0) stops any ongoing fling so it does not fight the animator over scrollX.
        fling(0);

        // If the current scrolling position is not multiple of snapping unit
        // we want to snap according to current scrolling direction.
        int startCond = scrollDirection == 1 ? 1 : 0;
        // The position is rounded down to a unit boundary when moving left and up to one when
        // moving right. With an interval of 100 and a position of 250, a rightward snap targets 300 and a
        // leftward snap targets 200.
        int target = (int)(Math.floor((cur + startCond * (itemInterval - 1.0)) / itemInterval) * itemInterval);
        // The animator drives the "scrollX" property through setScrollX, which in turn calls
        // onScrollChanged during the animation.
        snapAnimator = ObjectAnimator.ofInt(this, "scrollX", cur, target);
        snapAnimator.setDuration(200);
        snapAnimator.addListener(this);
        snapping = true;
        snapAnimator.start();
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        snapping = false;
        if (firstItemChangeListener != null && itemInterval > 0) {
            // This recomputes the index at the final position, since it may have changed during
            // the snap.
            int firstItemIndex = getScrollX() / itemInterval;
            if (firstItemIndex != this.firstItemIndex) {
                this.firstItemIndex = firstItemIndex;
                firstItemChangeListener.onFirstItemChanged(this.firstItemIndex);
            }
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        snapping = false;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
