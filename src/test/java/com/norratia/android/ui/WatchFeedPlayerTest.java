package com.norratia.android.ui;

import static com.norratia.android.demo.WatchScenario.ALICE_FIRST;
import static com.norratia.android.demo.WatchScenario.BOB_SPEEDRUN;
import static com.norratia.android.demo.WatchScenario.await;
import static com.norratia.android.demo.WatchScenario.featuredThumbnails;
import static com.norratia.android.demo.WatchScenario.list;
import static com.norratia.android.demo.WatchScenario.openVideo;
import static com.norratia.android.demo.WatchScenario.row;
import static com.norratia.android.demo.WatchScenario.text;
import static com.norratia.android.demo.WatchScenario.videos;
import static com.norratia.android.demo.WatchScenario.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.DemoGlThread;
import com.norratia.android.demo.RecordScenario;
import com.norratia.android.demo.WatchScenario;
import com.norratia.android.demo.WebApiScenario;
import com.norratia.android.testing.WebApiStandIn;
import com.norratia.android.ui.fragments.FeedFragment2;
import com.norratia.android.ui.fragments.WatchFragment;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The watch tab's feed lists the stand-in's videos; opening one plays it and counts a view; back on
 * the feed the row shows the count and taps open videos again; a featured video opens the featured
 * playlist, which leaves for the feed when its last video completes.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchFeedPlayerTest {
    /**
     * The video counts come from WatchScenario.seed. The feed shows three videos, and two of them
     * are featured. The title later reads 2/2 for the second featured video.
     */
    @Test
    public void theFeedListsTheVideosAndOpeningOnePlaysItAndCountsAView() throws Exception {
        WebApiScenario.start();
        WebApiStandIn server = WebApiScenario.server;
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        DemoGameActivity.awaitInit();
        WatchScenario.seed(server);
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        final NorratiaActivity activity = WatchScenario.open(game).get();

        final ListView feed = list(activity, 0);
        // The feed and the featured strip load asynchronously. Checking them without await could
        // run before any rows exist.
        await(activity, () -> videos(feed).size() == 3 && featuredThumbnails(activity) == 2);
        assertEquals("2 videos", text(activity, 0, "featuredVideosCount"));
        assertEquals("by bobby", ((TextView) row(feed, BOB_SPEEDRUN).findViewById(WatchScenario.id("author"))).getText().toString());

        WatchFragment watch = openVideo(activity, feed, BOB_SPEEDRUN);
        final WebApiStandIn.Video video = server.video(watch.videos.get(0).video_id);
        await(activity, () -> video.views == 1 && text(watch, "views").equals("1"));
        assertTrue(watch.videoPlayer.isPlaying());
        // The duration is 5000 ms. The 6-second idle further down only ends playback because it is
        // longer than this.
        assertEquals(5000, watch.videoPlayer.getDuration());
        assertEquals("1", text(watch, "views"));

        // back on the feed: the row shows the view, and taps open videos again (updateLayout)
        activity.onBackPressed();
        // Settling runs the pending back navigation. Without it, topOfTab(0) could still be the
        // player.
        WatchScenario.settle(activity);
        assertTrue(activity.getTabFragmentManager().topOfTab(0) instanceof FeedFragment2);
        assertEquals("1", ((TextView) row(list(activity, 0), BOB_SPEEDRUN).findViewById(WatchScenario.id("views"))).getText().toString());
        ViewGroup strip = (ViewGroup) ((ViewGroup) view(activity.getTabFragmentManager().topOfTab(0), "featuredScrollView")).getChildAt(0);
        // the featured strip, newest first: bobby's video, then alice's first
        strip.getChildAt(1).performClick();
        WatchScenario.settle(activity);
        final WatchFragment playlist = (WatchFragment) activity.getTabFragmentManager().topOfTab(0);
        // Index 1 is the second of the two playlist entries, matching the title's 2/2. It is the
        // video tapped in the strip.
        final WebApiStandIn.Video first = server.video(playlist.videos.get(1).video_id);
        // videoPlayer can still be null right after the playlist opens, so it is checked before
        // isPlaying.
        await(activity, () -> playlist.videoPlayer != null && playlist.videoPlayer.isPlaying() && first.views == 1);
        assertEquals(ALICE_FIRST + " - 2/2", text(playlist, "title_text"));

        // the playlist's last video completes: the player leaves for the feed
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        WatchScenario.settle(activity);
        assertTrue(activity.getTabFragmentManager().topOfTab(0) instanceof FeedFragment2);
        gl.quit();
    }
}
