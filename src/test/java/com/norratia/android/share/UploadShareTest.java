package com.norratia.android.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.norratia.android.Norratia;
import com.norratia.android.UploadService;
import com.norratia.android.core.Video;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.DemoGlThread;
import com.norratia.android.demo.GameListener;
import com.norratia.android.demo.RecordScenario;
import com.norratia.android.demo.ShareScenario;
import com.norratia.android.testing.WebApiStandIn;
import com.norratia.android.ui.NorratiaActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.NorratiaUtils;

/**
 * The player shares the recorded clip to Facebook (linked) and email from the share view: the clip
 * is reserved on the web API, uploaded to storage in parts, marked uploaded with the shares, the
 * email goes out with the video's link, and the game hears of the upload and the shares.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadShareTest {
    @Test
    public void sharingUploadsTheClipAndSharesItToFacebookAndEmail() throws Exception {
        WebApiStandIn server = new WebApiStandIn("demo-key", "demo-secret").start();
        System.setProperty("norratia.server.url", server.url());
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        DemoGameActivity.awaitInit();
        assertTrue(RecordScenario.run().ready);
        Video video = Norratia.getVideoToShare();
        // the player linked Facebook before: its token is stored as the login stores it
        Norratia.getSharedPreferences().edit().putString("facebook_token", "fb-token")
                .putString("facebook_expiration", String.valueOf(System.currentTimeMillis() / 1000 + 3600)).apply();
        GameListener listener = new GameListener();
        Norratia.addListener(listener);
        ShareScenario.configure();
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        // The GL thread runs only while the share view opens and is quit once get() returns it.
        NorratiaActivity activity = ShareScenario.openShareView(game).get();
        gl.quit();

        // Facebook is picked before email; the share_clients sent to the web API are checked in
        // this same order below.
        ShareScenario.pick(activity, "FACEBOOK");
        ShareScenario.pick(activity, "EMAIL");
        Intent upload = ShareScenario.share(activity, ShareScenario.TITLE);
        // Sharing hands back an intent for UploadService; the upload runs in the service, not in
        // the activity.
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        UploadService service = ShareScenario.startService(upload);
        // Checked before waiting: the video counts as uploading as soon as the service starts.
        assertTrue(UploadService.isUploading(video.id));
        assertTrue(ShareScenario.awaitFinished(listener, 0, 1, 60000));

        // the web API holds the video under the title, and storage the clip's bytes
        assertEquals(1, server.videos().size());
        WebApiStandIn.Video stored = server.videos().get(0);
        assertEquals(ShareScenario.TITLE, stored.title);
        assertTrue(stored.uploaded);
        // The stored object must equal the clip file byte for byte, however many parts it went up
        // in.
        assertArrayEquals(Files.readAllBytes(new File(video.getVideoPath()).toPath()), server.object(stored.bucket, stored.key));
        JsonObject facebook = stored.completed.getAsJsonArray("share_clients").get(0).getAsJsonObject();
        assertEquals("FACEBOOK", facebook.get("source").getAsString());
        // The token stored in the preferences above is the one sent with the Facebook share.
        assertEquals("fb-token", facebook.get("access_token").getAsString());
        assertEquals("Played on Demo Game", facebook.get("description").getAsString());
        assertEquals("EMAIL", stored.completed.getAsJsonArray("share_clients").get(1).getAsJsonObject().get("source").getAsString());

        // the email: the chooser for a mail whose body carries the video's link
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share's first started activity is the chooser; the mail intent rides in its
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(ShareScenario.TITLE, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The link holds the id the web API gave the video, so the mail can only be built after
        // the reservation.
        assertEquals("Watch it here: https://www.clipshare.example/v/" + stored.id, mail.getStringExtra(Intent.EXTRA_TEXT));

        // the game heard of the upload and of each share; the upload service stopped
        assertTrue(listener.events().toString(), listener.events().contains("NorratiaVideoWillBeginUploading(" + stored.id + ", https://www.videoshare.example/v/" + stored.id + ")"));
        assertTrue(listener.events().contains("NorratiaVideoFinishedUploading(" + stored.id + ", true)"));
        assertTrue(listener.events().contains("NorratiaVideoSharedTo(" + stored.id + ", Facebook, true)"));
        assertTrue(listener.events().contains("NorratiaVideoSharedToFacebook(" + stored.id + ", true)"));
        assertTrue(listener.events().contains("NorratiaVideoSharedTo(" + stored.id + ", Email, true)"));
        // Once finished, the video no longer counts as uploading and the service has stopped
        // itself.
        assertFalse(UploadService.isUploading(video.id));
        assertTrue(shadowOf(service).isStoppedBySelf());
        Button share = (Button) activity.findViewById(NorratiaUtils.getResourceId("id", "share"));
        // After the upload the share button is enabled again and shows its normal label.
        assertTrue(share.isEnabled());
        assertEquals(NorratiaUtils.getString("norratiaShare"), share.getText().toString());
        server.stop();
    }
}
