package com.norratia.android.ui;

import static com.norratia.android.demo.WatchScenario.BOB_SPEEDRUN;
import static com.norratia.android.demo.WatchScenario.await;
import static com.norratia.android.demo.WatchScenario.comments;
import static com.norratia.android.demo.WatchScenario.list;
import static com.norratia.android.demo.WatchScenario.openVideo;
import static com.norratia.android.demo.WatchScenario.postComment;
import static com.norratia.android.demo.WatchScenario.text;
import static com.norratia.android.demo.WatchScenario.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.norratia.android.Norratia;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.DemoGlThread;
import com.norratia.android.demo.RecordScenario;
import com.norratia.android.demo.ScreensScenario;
import com.norratia.android.demo.WatchScenario;
import com.norratia.android.demo.WebApiScenario;
import com.norratia.android.server.service.ApiClient;
import com.norratia.android.testing.WebApiStandIn;
import com.norratia.android.ui.fragments.WatchFragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.util.NorratiaUtils;

/**
 * Comments under the player: Post shows only while the field holds text; a posted comment goes to
 * the top of the list and the stand-in, and can be deleted again; a refused post says so; a guest
 * is asked to sign in.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchCommentsTest {
    @Test
    public void aPostedCommentShowsInTheListAndAnEmptyOneCannotBePosted() throws Exception {
        WebApiScenario.start();
        WebApiStandIn server = WebApiScenario.server;
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        DemoGameActivity.awaitInit();
        WatchScenario.seed(server);
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        ActivityController<NorratiaActivity> screens = WatchScenario.open(game);
        final NorratiaActivity activity = screens.get();
        final WatchFragment watch = openVideo(activity, list(activity, 0), BOB_SPEEDRUN);
        final WebApiStandIn.Video video = server.video(watch.videos.get(0).video_id);
        Button post = (Button) view(watch, "postComment");
        EditText field = (EditText) view(watch, "addComment");

        assertEquals(View.GONE, post.getVisibility());
        postComment(activity, watch, "Nice run!");
        assertEquals(1, video.comments.size());
        assertEquals(Arrays.asList("alice: Nice run!"), comments(watch));
        assertEquals(" · 1", text(watch, "commentsCount"));
        // the field is cleared; Post is enabled again for the next comment but hidden while empty
        assertEquals("", field.getText().toString());
        assertTrue(post.isEnabled());
        assertEquals(View.GONE, post.getVisibility());

        // the comment posted here has a delete button
        ListView list = (ListView) view(watch, "intermediateBottom");
        ViewGroup row = (ViewGroup) list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.getChildAt(1).performClick();
        await(activity, () -> video.comments.isEmpty() && comments(watch).isEmpty());
        assertEquals(" · 0", text(watch, "commentsCount"));

        // the video is gone from the server: the post is refused, and Post can be tapped again
        WatchScenario.signIn(server, WatchScenario.bob);
        ApiClient.deleteVideo(video.id);
        WatchScenario.signIn(server, WatchScenario.alice);
        postComment(activity, watch, "Still there?");
        assertEquals(NorratiaUtils.getString("norratiaErrorComment"), ScreensScenario.dialogTitle((AlertDialog) ShadowDialog.getLatestDialog()));
        assertEquals(Arrays.asList(), comments(watch));

        // signed out: Post asks to sign in and sends nothing
        int requests = server.requests().size();
        Norratia.getSharedPreferences().edit().clear().apply();
        post.performClick();
        WatchScenario.settle(activity);
        assertEquals(NorratiaUtils.getString("norratiaMustSignInToComment"),
                String.valueOf(((ShadowAlertDialog) Shadow.extract(ShadowDialog.getLatestDialog())).getMessage()));
        assertEquals(requests, server.requests().size());
        assertFalse(field.getText().toString().isEmpty());
        // a rotation recreates the screens: the question keeps its message
        screens.recreate();
        WatchScenario.settle(screens.get());
        assertEquals(NorratiaUtils.getString("norratiaMustSignInToComment"),
                String.valueOf(((ShadowAlertDialog) Shadow.extract(ShadowDialog.getLatestDialog())).getMessage()));
        gl.quit();
    }
}
