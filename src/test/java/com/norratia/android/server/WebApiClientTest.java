/*
 * Checks the SDK's web API client against one WebApiStandIn server that is shared by every test in
 * the class. Before any test runs, the class registers a device config and points the SDK at that
 * server through the norratia.server.url system property. The first test checks that init fetched
 * the config and applied its encoder, sizes and renderer rules, and that the device's codec info
 * was posted. The second test signs a user in and drives the feed, comment, like, view and user
 * calls. The third test shows how a bad token and a refused signature reach a task's onFailure.
 */
package com.norratia.android.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.norratia.android.Norratia;
import com.norratia.android.capability.Settings;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.renderer.DeviceCodecSupport;
import com.norratia.android.server.model.Dimensions;
import com.norratia.android.server.model.Status;
import com.norratia.android.server.model.sdk.AuthTokenModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoFeedModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.server.request.VideoFeedType;
import com.norratia.android.server.service.ApiClient;
import com.norratia.android.testing.WebApiStandIn;
import com.norratia.android.ui.tasks.UserFetchTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SDK's web API client (device config at init, the 1.6 calls) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WebApiClientTest {
    private static WebApiStandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new WebApiStandIn("demo-key", "demo-secret").start();
        // Keyed "robolectric", the device and board names that the config request carries (see the
        // query asserted in the first test).
        server.setDeviceConfig("robolectric", JsonParser.parseString("{name:'test-phone',"
                + "video_codec:{dimensions:{w:960,h:540},name:'OMX.vendor.avc.encoder',mime:'video/avc',color_format:2130708361},"
                + "audio_codec:{name:'OMX.vendor.aac.encoder',create_by_name:false},"
                + "unsupported_renderers:[{renderer:'Adreno 200',vendor:'Qualcomm',version:'OpenGL ES 2.0'}]}").getAsJsonObject());
        System.setProperty("norratia.server.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void initFetchesTheDeviceConfigAndTheSdkAppliesIt() throws Exception {
        Robolectric.buildActivity(DemoGameActivity.class).setup();
        DemoGameActivity.awaitInit();
        Settings settings = DeviceCodecSupport.getSettings();
        assertEquals("name=OMX.vendor.avc.encoder mimeType=video/avc colorFormat=2130708361", settings.getSession().toString());
        // A landscape 1920x1080 request is capped to the config's 960x540; the portrait 1080x1920
        // request below comes back swapped as 540x960, so the orientation of the request is kept.
        Dimensions size = settings.getDimensionsFor(new Dimensions(1920, 1080)).get(0);
        assertEquals("960x540", size.width + "x" + size.height);
        size = settings.getDimensionsFor(new Dimensions(1080, 1920)).get(0);
        assertEquals("540x960", size.width + "x" + size.height);
        assertEquals("OMX.vendor.aac.encoder", settings.getBaseUrl());
        assertFalse(DeviceCodecSupport.getInstance().isCodecOverrideEnabled());
        // The config marks only the 'OpenGL ES 2.0' version of this renderer and vendor as
        // unsupported, so the same renderer at 3.0 still passes.
        assertFalse(DeviceCodecSupport.getInstance().isRendererSupported("OpenGL ES 2.0", "Qualcomm", "Adreno 200"));
        assertTrue(DeviceCodecSupport.getInstance().isRendererSupported("OpenGL ES 3.0", "Qualcomm", "Adreno 200"));
        assertTrue(Norratia.isEnabled());
        // The request log records each call as "METHOD path -> status", so this line proves that
        // init sent exactly this query and got 200.
        assertTrue(server.requests().contains("GET /sdk.recorder.example/android/device/config?device=robolectric&board=robolectric&sdk_int=35 -> 200"));
        // the analytics thread posts this device's codec info once, after writing its marker file
        for (long end = System.currentTimeMillis() + 10000; server.events("codecinfo").isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(Norratia.getDevice(), server.events("codecinfo").get(0).get("device_id").getAsString());
    }

    @Test
    public void signedInUserWatchesCommentsLikesAndFollows() throws Exception {
        Robolectric.buildActivity(DemoGameActivity.class).setup();
        DemoGameActivity.awaitInit();
        // Only the second account signs in below; the author's account owns the clip the watcher
        // interacts with.
        WebApiStandIn.Account author = server.addAccount("speedrunner", "pass-word1", "runner@example.com");
        server.addAccount("watcher_1", "pass-word2", "watcher@example.com");
        WebApiStandIn.Video clip = server.addVideo(author, "Boss in 2:31", true, new byte[] {1, 2, 3});

        GenericResponseModel<AuthTokenModel> login = ApiClient.login("watcher@example.com", "pass-word2");
        assertEquals(Status.ERROR_CODE_OK, login.status);
        // The login token is stored under the preference key that later signed-in calls read, so
        // it must be written before the feed and comment calls.
        Norratia.getSharedPreferences().edit().putString("NorratiaUserToken", login.response.auth_token).commit();

        VideoModel featured = ApiClient.getGameFeed(VideoFeedType.FEATURED, 0).response.video_list.get(0);
        assertEquals(clip.id, featured.video_id);
        assertEquals("speedrunner", featured.user.username);
        assertEquals(Status.ERROR_CODE_OK, ApiClient.addComment(clip.id, "clean run").status);
        assertEquals(Status.ERROR_CODE_OK, ApiClient.likeVideo(clip.id).status);
        assertEquals(Status.ERROR_CODE_OK, ApiClient.markVideoViewed(clip.id).status);
        assertEquals(Status.ERROR_CODE_OK, ApiClient.fetchUser(author.id).status);

        assertEquals("clean run", ApiClient.getComments(clip.id, 0).response.comment_list.get(0).comment);
        VideoFeedModel authorFeed = ApiClient.getUserFeed(author.id, VideoFeedType.RECENT, 0).response;
        VideoModel seen = authorFeed.video_list.get(0);
        // One comment, one like and one view, each from the single addComment, likeVideo and
        // markVideoViewed call above.
        assertEquals("1 1 1", seen.comment_count + " " + seen.like_count + " " + seen.view_count);
        UserModel followed = ApiClient.getUser(author.id).response;
        // Of the calls above, only fetchUser targets the author, and afterwards the author counts
        // as followed, with one follower.
        assertTrue(followed.is_user_following);
        assertEquals(1, followed.followers_count);
    }

    @Test
    public void aBadTokenOrSignatureReachesTheTasksErrorPath() throws Exception {
        Robolectric.buildActivity(DemoGameActivity.class).setup();
        DemoGameActivity.awaitInit();
        WebApiStandIn.Account someone = server.addAccount("someone", "pass-word3", "someone@example.com");
        // An unknown token makes the server answer ERROR_INVALID_USER_TOKEN, which the task hands
        // to onFailure.
        Norratia.getSharedPreferences().edit().putString("NorratiaUserToken", "expired-token").commit();
        assertEquals(Status.ERROR_INVALID_USER_TOKEN, fetchUser(someone.id));

        // a server that knows another secret refuses the signature: the client gets no answer
        WebApiStandIn other = new WebApiStandIn("demo-key", "another-secret").start();
        System.setProperty("norratia.server.url", other.url());
        try {
            // Clears the token left by the first half of the test, so this request goes to the
            // other server without a user token.
            Norratia.getSharedPreferences().edit().remove("NorratiaUserToken").commit();
            // onFailure is still called exactly once, but with a null status, because the 403
            // carries no status the client can use.
            assertNull(fetchUser(someone.id));
            assertTrue(other.requests().get(0).endsWith(" -> 403"));
        } finally {
            // Restored in finally, because the server field is shared and later tests in the class
            // expect the SDK to reach it.
            System.setProperty("norratia.server.url", server.url());
            other.stop();
        }
    }

    /** Runs a UserFetchTask and returns the status its listener's onFailure got. */
    private static Status fetchUser(String userId) {
        // Collects every status passed to onFailure; onSuccess records nothing, so a successful
        // fetch makes the size check below fail.
        final List<Status> failures = new ArrayList<>();
        new UserFetchTask(new UserFetchTask.UserFetchListener() {
            @Override public void onSuccess(UserModel user) { }
            @Override public void onFailure(Status status) { failures.add(status); }
        }, userId).executeOnExecutor(Runnable::run);
        // The result is delivered through the main looper, so the listener only hears of it once
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, failures.size());
        return failures.get(0);
    }
}
