/*
 * A ListView with an inflated header that grows as the user pulls down at the top of the list. It
 * calls a refresh listener once the pull passes maxPullDistance, then shrinks the header back
 * through an AsyncTask animation. Touches drive a three-state machine: IDLE watches for a downward
 * move at the top, PULLING resizes the header, and RESETTING lasts while the animation runs.
 * initKeyboardTranslator separately shifts the list vertically when the window's visible height
 * changes.
 */
package com.norratia.android.ui.views;

import app.util.NorratiaUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norratia.android.ui.util.TabBuilder;

public class PullToRefreshListView extends ListView {

	public interface PullToRefreshListener {
		public abstract void onRefresh(PullToRefreshListView view);
	}

	enum State {
		IDLE, PULLING, RESETTING
	}

	private boolean refreshable = true;

	private LinearLayout headerView;
	private ImageView headerBar;

	private float pullStartY = Float.MAX_VALUE;
	/**
	 * Float.MAX_VALUE until an ACTION_DOWN, so IDLE can't enter PULLING before a touch has
	 * started.
	 */
	private float lastTouchY = Float.MAX_VALUE;
	private int visibleFrameHeight;
	private int maxPullDistance = NorratiaUtils.getDimenPixelSize("norratiaRefreshMaxOverscroll");
	private int refreshBarWidth = NorratiaUtils.getDimenPixelSize("norratiaRefreshBarWidth");

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHeader(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeader(context);
	}

	public PullToRefreshListView(Context context) {
		super(context);
		initHeader(context);
	}

	private void initHeader(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = (LinearLayout)inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_header_pull"), null, false);

		headerBar = (ImageView)headerView.findViewById(NorratiaUtils.getResourceId("id", "bar"));
		addHeaderView(headerView);
	}

	public void setMaxPullDistance(int distance) {
		maxPullDistance = distance;
	}

	public void setRefreshable(boolean refreshable) {
		this.refreshable = refreshable;
	}

	private PullToRefreshListener pullListener;
	private ResetAnimation resetAnimation;
	private State state = State.IDLE;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean allowSuper = false;
		
		// The keyboard is hidden on every touch event, whatever the state.
		TabBuilder.hideKeyboard(this.getContext(), this);
		switch (state) {
		case IDLE:
			// lastTouchY is set only on ACTION_DOWN, so this compares against where the touch
			// began and not against the previous move.
			if (getFirstVisiblePosition() == 0 && ev.getY() - lastTouchY > 0) {
				if (refreshable) {
					pullStartY = ev.getY();
					state = State.PULLING;
				}
			}
			break;
		case PULLING:
			if ((ev.getAction() == MotionEvent.ACTION_UP) || (ev.getAction() == MotionEvent.ACTION_CANCEL)) {
				startReset();
			} else {
				int pullDistance = (int) (ev.getY() - pullStartY);

				// Below maxPullDistance / 5 the header keeps its height. Example: with a maximum
				// of 500 px, the header starts growing past 100 px.
				if (pullDistance > maxPullDistance) { 
					startReset();
					if (pullListener != null) {
						// refresh now.
						pullListener.onRefresh(this);
					}
				} else if (pullDistance <= 0) {
					state = State.IDLE;

					// Moving back above the start point leaves PULLING and collapses the header
					// without an animation.
					updateHeaderHeight(0);
				} else if (pullDistance > maxPullDistance / 5) {
					updateHeaderHeight(pullDistance);
				}
			}
			allowSuper = true;
			break;
		case RESETTING:
			allowSuper = true;
			break;
		}

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastTouchY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			lastTouchY = Float.MAX_VALUE;
		}

		// When allowSuper is true the || short-circuits. So in PULLING and RESETTING the event is
		// consumed without reaching ListView's handling, and only IDLE passes it to super.
		if (allowSuper || super.onTouchEvent(ev)) {
			return true;
		} else {
			return false;
		}
	}

	private void startReset() {
		state = State.RESETTING;
		// Cancelling the previous animation runs its onCancelled, which sets IDLE and collapses
		// the header. state is set again when the new task completes.
		if (resetAnimation != null) {
			resetAnimation.cancel(true);
		}
		resetAnimation = new ResetAnimation(headerView.getHeight());
		resetAnimation.execute();
	}

	private void updateHeaderHeight(int height) {
		int width = headerView.getWidth();
		ViewGroup.LayoutParams lp = headerView.getLayoutParams();
		lp.height = height;
		headerView.setLayoutParams(lp);

		lp = headerBar.getLayoutParams();
		// Below refreshBarWidth the bar is square and grows with the height. Above it, the width
		// grows linearly to the full header width at maxPullDistance. Example: header 1000, bar
		// 20, max 500, height 260 gives 980 / 480 × 240 + 20 = 510.
		width = height < refreshBarWidth
				? height
				: (int)((float)(width - refreshBarWidth) / (maxPullDistance - refreshBarWidth) * (height - refreshBarWidth) + refreshBarWidth);
		lp.width = width;
		lp.height = Math.min(refreshBarWidth, height);
		headerBar.setLayoutParams(lp);
	}

	public void setPullToRefreshListener(PullToRefreshListener listener) {
		pullListener = listener;
	}

	public class ResetAnimation extends AsyncTask<Void, Float, Void> {
		PullToRefreshListView listView;

		private long duration = 200;
		private int startHeight = 0;

		ResetAnimation(int height) {
			super();

			listView = PullToRefreshListView.this;
			// The duration scales with the starting height, so a header at maxPullDistance takes
			// 200 ms. Example: height 250 with a max of 500 gives 250 / 2.5 = 100 ms.
			duration = (long)(height / (maxPullDistance / 200f));

			startHeight = height;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(0);
				long startTime = System.currentTimeMillis();
				long elapsedTime = System.currentTimeMillis();

				while (elapsedTime - startTime < duration) {
					// Roughly every 5 ms a factor falling from 1 toward 0 is published.
					// cancel(true) interrupts the sleep, which ends the loop.
					Thread.sleep(5);
					float progress = 1f - ((float)(elapsedTime - startTime) / duration);
					publishProgress(progress);

					elapsedTime = System.currentTimeMillis();
				}
			} catch (InterruptedException ex) {
				// Swallow it.
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			listView.state = State.IDLE;
			updateHeaderHeight(0);
		}

		@Override
		protected void onProgressUpdate(Float... progress) {
			// Runs on the UI thread and scales the starting height by the published factor.
			int height = (int)(startHeight * progress[0]);
			listView.updateHeaderHeight(height);
		}

		@Override
		protected void onPostExecute(Void v) {
			listView.state = State.IDLE;
			listView.updateHeaderHeight(0);
		}
	}

	public void initKeyboardTranslator() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The baseline visible height is taken when this is called; later layouts are compared
			// against it.
			visibleFrameHeight = computeVisibleHeight();
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// savedLayoutParams serves only as a gate: the work below waits until the list
					// has layout params.
					if (savedLayoutParams == null) {
						savedLayoutParams = PullToRefreshListView.this.getLayoutParams();
					}
					if (savedLayoutParams != null) {
						int newVisibleFrameHeight = computeVisibleHeight();
						if (newVisibleFrameHeight != visibleFrameHeight) {
							int rootViewHeight = getRootView().getHeight();
							View mainLayout = getRootView().findViewById(NorratiaUtils.getResourceId("id", "norratia_main"));
							if (mainLayout != null) {
								// check if the keyboard is on
								int mainLayoutBottom = mainLayout.getBottom();
								int keyboardHeight = rootViewHeight - newVisibleFrameHeight;
								if (keyboardHeight > 0) {
									// Example: root 1920, visible 1200, main bottom 1800 gives
									// keyboard 720 and a translation of -720 + 1920 - 1800 = -600.
									PullToRefreshListView.this.setTranslationY(-keyboardHeight + rootViewHeight - mainLayoutBottom);
								} else {
									PullToRefreshListView.this.setTranslationY(-keyboardHeight);
								}
								// Updated only when norratia_main is found, so a later layout
								// retries otherwise.
								visibleFrameHeight = newVisibleFrameHeight;
							}
						}
					}
				}
			});
		}
	}

	private Object savedLayoutParams;

	private int computeVisibleHeight() {
		Rect r = new Rect();
		PullToRefreshListView.this.getWindowVisibleDisplayFrame(r);
		// Height of the window's visible display frame, the value compared on each layout pass.
		return r.bottom - r.top;
	}
}
