package com.norratia.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaSettings;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.DemoGlThread;
import com.norratia.android.demo.GameListener;
import com.norratia.android.demo.RecordScenario;
import com.norratia.android.demo.ScreensScenario;
import com.norratia.android.demo.ShareScenario;
import com.norratia.android.testing.WebApiStandIn;
import com.norratia.android.ui.NorratiaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.NorratiaUtils;

/**
 * The game's share targets and default texts shape the share view and each share: an invalid
 * target list changes nothing, a blank slot is off, an empty title falls back to the game's
 * texts, the email body gets the link appended, KakaoTalk gets its message, and LINE waits until
 * the email chooser returns.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTargetsTest {
    @Test
    public void targetsAndDefaultTextsShapeEachShare() throws Exception {
        WebApiStandIn server = new WebApiStandIn("demo-key", "demo-secret").start();
        System.setProperty("norratia.server.url", server.url());
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        DemoGameActivity.awaitInit();
        // The share view needs a recorded clip ready to open.
        assertTrue(RecordScenario.run().ready);

        // Slots map to the grid as 1 → share_0_0, 2 → share_0_1, 3 → share_1_0 and 4 → share_1_1.
        // Slot 3 is BLANK, so share_1_0 is disabled below.
        Norratia.setShareTargets(new int[] {Norratia.ShareTarget.LINE, Norratia.ShareTarget.EMAIL,
                Norratia.ShareTarget.BLANK, Norratia.ShareTarget.KAKAOTALK});
        // a repeated target or a list of three is refused, and the targets stay as they were
        Norratia.setShareTargets(new int[] {Norratia.ShareTarget.TWITTER, Norratia.ShareTarget.TWITTER,
                Norratia.ShareTarget.BLANK, Norratia.ShareTarget.BLANK});
        Norratia.setShareTargets(new int[] {Norratia.ShareTarget.FACEBOOK, Norratia.ShareTarget.BLANK, Norratia.ShareTarget.BLANK});
        // Targets 1 and 4 are still those of the list accepted first.
        assertEquals(Norratia.ShareTarget.LINE, NorratiaSettings.getShareTarget1());
        assertEquals(Norratia.ShareTarget.KAKAOTALK, NorratiaSettings.getShareTarget4());
        Norratia.setDefaultEmailSubject("A clip from Demo Game");
        Norratia.setDefaultEmailBody("Look at this");
        Norratia.setDefaultKakaoTalkText("Demo Game on KakaoTalk");

        GameListener listener = new GameListener();
        Norratia.addListener(listener);
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        // The GL thread runs only while the share view opens.
        NorratiaActivity activity = ShareScenario.openShareView(game).get();
        gl.quit();
        assertEquals("LINE", label(activity, "share_0_0_text"));
        assertEquals("EMAIL", label(activity, "share_0_1_text"));
        assertEquals("KAKAOTALK", label(activity, "share_1_1_text"));
        assertFalse(activity.findViewById(NorratiaUtils.getResourceId("id", "share_1_0")).isEnabled());

        ShareScenario.pick(activity, "LINE");
        ShareScenario.pick(activity, "EMAIL");
        ShareScenario.pick(activity, "KAKAOTALK");
        // An empty title, so the shares fall back to the game's default texts.
        ShareScenario.startService(ShareScenario.share(activity, ""));
        assertTrue(ShareScenario.awaitFinished(listener, 0, 1, 60000));
        WebApiStandIn.Video stored = server.videos().get(0);
        String link = "https://www.clipshare.example/v/" + stored.id;
        JsonArray shares = stored.completed.getAsJsonArray("share_clients");
        // The completed upload has one share client for each of the three picked targets.
        assertEquals(3, shares.size());

        // the email, with the game's subject and its body with the link appended
        Intent first = shadowOf(activity).getNextStartedActivity();
        Intent second = shadowOf(activity).getNextStartedActivity();
        // The email chooser and the KakaoTalk intent can start in either order, so the chooser is
        // told apart by its action.
        Intent chooser = Intent.ACTION_CHOOSER.equals(first.getAction()) ? first : second;
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("A clip from Demo Game", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body, a blank line, then the video link.
        assertEquals("Look at this\n\n" + link, mail.getStringExtra(Intent.EXTRA_TEXT));
        // KakaoTalk's message: the game's text and the link
        Intent kakao = chooser == first ? second : first;
        assertEquals("kakaolink", kakao.getData().getScheme());
        assertEquals("Demo Game on KakaoTalk", kakao.getData().getQueryParameter("text"));
        assertEquals(link, kakao.getData().getQueryParameter("link_url"));
        // LINE waits for the email chooser to come back
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The chooser's result releases LINE. Idling the main looper runs the handling posted for
        // it.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent line = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        // LINE's text is the default video title, " - " and the link, URL-encoded into the path.
        assertEquals(Uri.parse("line://msg/text/" + Uri.encode(NorratiaSettings.getDefaultVideoTitle() + " - " + link)), line.getData());
        // the game hears of the three shares under the targets' names
        assertTrue(listener.events().toString(), listener.events().contains("NorratiaVideoSharedTo(" + stored.id + ", LINE, true)"));
        // The game hears "Email" and "KakaoTalk", not the button labels EMAIL and KAKAOTALK.
        assertTrue(listener.events().contains("NorratiaVideoSharedTo(" + stored.id + ", Email, true)"));
        assertTrue(listener.events().contains("NorratiaVideoSharedTo(" + stored.id + ", KakaoTalk, true)"));
        server.stop();
    }

    /**
     * Looks the view id up by name through NorratiaUtils.getResourceId.
     */
    private static String label(NorratiaActivity activity, String id) {
        return ((TextView) activity.findViewById(NorratiaUtils.getResourceId("id", id))).getText().toString();
    }
}
