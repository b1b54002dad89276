/*
 * Records a clip and opens the share view, then registers an UploadListener that stops the server
 * as soon as the video file is in storage. Because of that, the first upload cannot be marked
 * done: the listener hears of a failed upload, the share button turns into an enabled retry, and
 * the service stops itself. The test then restarts the same server and shares again. It checks
 * that the retry makes one non-analytics request, the uploaded mark, and that storage then holds
 * the clip's exact bytes under the single video the server knows.
 */
package com.norratia.android.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import com.norratia.android.Norratia;
import com.norratia.android.UploadListener;
import com.norratia.android.UploadService;
import com.norratia.android.UploadTask;
import com.norratia.android.core.Video;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.DemoGlThread;
import com.norratia.android.demo.GameListener;
import com.norratia.android.demo.RecordScenario;
import com.norratia.android.demo.ShareScenario;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.testing.WebApiStandIn;
import com.norratia.android.ui.NorratiaActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.NorratiaUtils;

/**
 * The web API goes away once the clip is in storage, so the upload can't be marked done: the
 * screen offers a retry and the service stops. The retry carries on from the saved upload state:
 * no second reservation and no part sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadRetryTest {
    @Test
    public void aFailedUploadIsRetriedFromWhereItStopped() throws Exception {
        final WebApiStandIn server = new WebApiStandIn("demo-key", "demo-secret").start();
        System.setProperty("norratia.server.url", server.url());
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        DemoGameActivity.awaitInit();
        assertTrue(RecordScenario.run().ready);
        Video video = Norratia.getVideoToShare();
        GameListener listener = new GameListener();
        Norratia.addListener(listener);
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        NorratiaActivity activity = ShareScenario.openShareView(game).get();
        gl.quit();
        Button share = (Button) activity.findViewById(NorratiaUtils.getResourceId("id", "share"));

        // Registered before the service starts, so it is in place when the first upload reports
        // that the video file has finished.
        UploadTask.addListener(new Outage(server));
        UploadService service = ShareScenario.startService(ShareScenario.share(activity, ShareScenario.TITLE));
        assertTrue(ShareScenario.awaitFinished(listener, 0, 1, 60000));
        assertTrue(listener.events().toString(), listener.events().contains("NorratiaVideoFinishedUploading(v1, false)"));
        assertEquals(NorratiaUtils.getString("norratiaRetry"), share.getText().toString());
        assertTrue(share.isEnabled());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The server already holds the reservation, but it was never marked uploaded.
        assertFalse(server.videos().get(0).uploaded);
        // The request count at the end of the first attempt, so only the retry's requests are
        // examined below.
        int requests = server.requests().size();

        // The same instance is started again, so the reservation and the stored object from the
        // first attempt are kept.
        server.start();
        // Set again so the SDK uses whatever URL the restarted server reports.
        System.setProperty("norratia.server.url", server.url());
        ShareScenario.startService(ShareScenario.share(activity, ShareScenario.TITLE));
        // Waits for the second finished event, the one that belongs to the retry.
        assertTrue(ShareScenario.awaitFinished(listener, 0, 2, 60000));
        assertTrue(listener.events().toString(), listener.events().contains("NorratiaVideoFinishedUploading(v1, true)"));
        // Still one video, so the retry made no second reservation.
        assertEquals(1, server.videos().size());
        WebApiStandIn.Video stored = server.videos().get(0);
        assertTrue(stored.uploaded);
        assertArrayEquals(Files.readAllBytes(new File(video.getVideoPath()).toPath()), server.object(stored.bucket, stored.key));
        // the retry only marked the video uploaded (the analytics hosts aside)
        List<String> retried = new ArrayList<String>();
        for (String request : server.requests().subList(requests, server.requests().size())) {
            // Requests whose path contains "/data." are left out, so the count below covers only
            // the upload's own calls.
            if (!request.contains("/data.")) retried.add(request);
        }
        assertEquals(retried.toString(), 1, retried.size());
        assertTrue(retried.get(0), retried.get(0).startsWith("POST /sdk.recorder.example/sdk/v1/account/video/uploaded"));
        // After the successful retry, the button shows the share label again instead of the retry
        // label.
        assertEquals(NorratiaUtils.getString("norratiaShare"), share.getText().toString());
        server.stop();
    }

    /** Takes the web API down once the video file is in storage. */
    static final class Outage implements UploadListener {
        private final WebApiStandIn server;

        Outage(WebApiStandIn server) {
            this.server = server;
        }

        /**
         * Stops the server, then removes itself, so the outage hits only the first upload and the
         * retry runs with the server up.
         */
        @Override public void videoUploadFinished(String localId) { server.stop(); UploadTask.removeListener(this); }
        /**
         * The remaining callbacks are needed by the interface but do nothing here.
         */
        @Override public void receivedVideoId(String localId, String serverId) { }
        @Override public void videoUploadStarted(String localId) { }
        @Override public void voiceUploadStarted(String localId) { }
        @Override public void voiceUploadFinished(String localId) { }
        @Override public void uploadStarted(String localId, int retryCount) { }
        @Override public void uploadProgressed(String localId, float progress) { }
        @Override public void uploadFinished(String localId) { }
        @Override public void uploaderDone(String localId, boolean success) { }
        @Override public void shareTo(List<ShareModel> shares, String localId, String serverId) { }
    }
}
