package com.norratia.android.ui;

import static com.norratia.android.demo.WatchScenario.ALICE_BOSS;
import static com.norratia.android.demo.WatchScenario.BOB_SPEEDRUN;
import static com.norratia.android.demo.WatchScenario.alice;
import static com.norratia.android.demo.WatchScenario.await;
import static com.norratia.android.demo.WatchScenario.bob;
import static com.norratia.android.demo.WatchScenario.list;
import static com.norratia.android.demo.WatchScenario.openVideo;
import static com.norratia.android.demo.WatchScenario.text;
import static com.norratia.android.demo.WatchScenario.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.DemoGlThread;
import com.norratia.android.demo.RecordScenario;
import com.norratia.android.demo.ScreensScenario;
import com.norratia.android.demo.WatchScenario;
import com.norratia.android.demo.WebApiScenario;
import com.norratia.android.server.service.ApiClient;
import com.norratia.android.testing.WebApiStandIn;
import com.norratia.android.ui.fragments.WatchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.util.NorratiaUtils;

/**
 * Like and follow on the player: each tap changes the count on the stand-in and on screen, a second
 * tap takes it back; a like the server refuses says so; there is no follow button on one's own
 * video.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchLikeFollowTest {
    @Test
    public void likeAndFollowChangeTheCountsOnTheServerAndOnScreen() throws Exception {
        WebApiScenario.start();
        WebApiStandIn server = WebApiScenario.server;
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        DemoGameActivity.awaitInit();
        WatchScenario.seed(server);
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        final NorratiaActivity activity = WatchScenario.open(game).get();
        final WatchFragment watch = openVideo(activity, list(activity, 0), BOB_SPEEDRUN);
        final WebApiStandIn.Video video = server.video(watch.videos.get(0).video_id);

        view(watch, "likeUnlike").performClick();
        await(activity, () -> video.likes.contains(alice.id) && text(watch, "likes").equals("1"));
        view(watch, "likeUnlike").performClick();
        await(activity, () -> video.likes.isEmpty() && text(watch, "likes").equals("0"));

        // Bob's video is not alice's own, so the follow button must be visible here before it is
        // tapped; the own-video case is checked at the end.
        assertEquals(View.VISIBLE, view(watch, "followUnfollow").getVisibility());
        view(watch, "followUnfollow").performClick();
        await(activity, () -> alice.followees.contains(bob.id) && text(watch, "followersCount").equals("1 follower"));
        view(watch, "followUnfollow").performClick();
        await(activity, () -> alice.followees.isEmpty() && text(watch, "followersCount").equals("0 followers"));

        // bob takes the video down: the like is refused, and the count stays
        WatchScenario.signIn(server, bob);
        // The delete runs as bob, then alice is signed back in, so the next like tap is alice's
        // request for a video that no longer exists.
        ApiClient.deleteVideo(video.id);
        WatchScenario.signIn(server, alice);
        view(watch, "likeUnlike").performClick();
        // The refusal appears as the latest dialog. Its title must be the localized like-error
        // string, and the likes text stays at the 0 left by the earlier unlike.
        await(activity, () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(NorratiaUtils.getString("norratiaErrorLike"), ScreensScenario.dialogTitle((AlertDialog) ShadowDialog.getLatestDialog()));
        assertEquals("0", text(watch, "likes"));

        // on her own video alice has no follow button
        activity.onBackPressed();
        // Settling after the back press lets the feed fragment return to the top of tab 0 before
        // list(activity, 0) looks up its ListView.
        WatchScenario.settle(activity);
        WatchFragment own = openVideo(activity, list(activity, 0), ALICE_BOSS);
        // Checking only that the button is not VISIBLE lets either INVISIBLE or GONE pass.
        assertNotEquals(View.VISIBLE, view(own, "followUnfollow").getVisibility());
        assertTrue(own.videoPlayer.isPlaying());
        gl.quit();
    }
}
