package com.norratia.android.ui;

import static com.norratia.android.demo.WatchScenario.await;
import static com.norratia.android.demo.WatchScenario.list;
import static com.norratia.android.demo.WatchScenario.videos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.DemoGlThread;
import com.norratia.android.demo.RecordScenario;
import com.norratia.android.demo.WatchScenario;
import com.norratia.android.demo.WebApiScenario;
import com.norratia.android.testing.WebApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.NorratiaUtils;

/**
 * The feed pages: the stand-in answers ten videos a page, and scrolling to the end loads the next
 * one. Pulling down reloads the feed; when the server can't be reached the feed says so, and the
 * next pull brings the videos back.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedPagingTest {
    @Test
    public void scrollingToTheEndLoadsTheNextPageAndPullingReloadsAfterAnError() throws Exception {
        WebApiScenario.start();
        WebApiStandIn server = WebApiScenario.server;
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        DemoGameActivity.awaitInit();
        WebApiStandIn.Account owner = server.addAccount("player1", "password1", "player1@example.com");
        // Twelve videos fill one page of ten and a second page of two.
        for (int i = 1; i <= 12; i++) {
            WatchScenario.addVideo(server, owner, "Run " + i, false);
        }
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        final NorratiaActivity activity = WatchScenario.open(game).get();

        ListView feed = list(activity, 0);
        assertEquals(10, videos(feed).size());
        // Selecting the last row reaches the end of the list, which asks for the next page.
        feed.setSelection(feed.getCount() - 1);
        await(activity, () -> videos(list(activity, 0)).size() == 12);
        // Pages count from 0, so page=1 is the second one.
        assertTrue(server.requests().toString().contains("feed_type=RECENT&page=1 -> 200"));
        // the last page is in: the loading footer is gone, so the list ends with the last video
        assertEquals(feed.getHeaderViewsCount() + 12, feed.getCount());

        // the server can't be reached: a pull shows the feed's error
        System.setProperty("norratia.server.url", "http://127.0.0.1:1");
        pull(feed);
        await(activity, () -> errorText(list(activity, 0)) != null);
        assertEquals(NorratiaUtils.getString("norratiaErrorRetrievingFeed"), errorText(list(activity, 0)));
        // The failed reload leaves no videos, only the error row.
        assertEquals(0, videos(list(activity, 0)).size());

        System.setProperty("norratia.server.url", server.url());
        WatchScenario.settle(activity);
        pull(list(activity, 0));
        // The reload starts again at the first page: ten videos, not twelve.
        await(activity, () -> videos(list(activity, 0)).size() == 10);
        assertEquals(null, errorText(list(activity, 0)));
        gl.quit();
    }

    /** A finger drags the list down from its top past the refresh distance. */
    static void pull(ListView list) {
        // All events share the down time t; each later event is 10 ms on.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A small move first, then a drag from y 20 to 2000, well past the refresh distance.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 20, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 2000, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 2000, 0));
    }

    /** The text of the error row the feed adds below its videos, or null. */
    static String errorText(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Only a plain TextView matches; subclasses and the video rows' other views are
            // skipped.
            if (child.getClass() == TextView.class) {
                return ((TextView) child).getText().toString();
            }
        }
        return null;
    }
}
