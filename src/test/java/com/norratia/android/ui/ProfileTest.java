/*
 * Drives the profile tab against the local web API server seeded by WatchScenario.seed, where
 * alice and bob follow each other and a GL thread runs for the screens. The test opens the watch
 * screens, switches to tab 1 and waits for alice's two videos and counts. It then uses her edit
 * popup to make one video private and delete another, checking both the server record and the
 * list. Finally it walks down tab 1's stack: alice's followers list, bob's profile opened from his
 * row, then bob's followers, where alice's own row hides the follow button.
 */
package com.norratia.android.ui;

import static com.norratia.android.demo.WatchScenario.ALICE_BOSS;
import static com.norratia.android.demo.WatchScenario.ALICE_FIRST;
import static com.norratia.android.demo.WatchScenario.BOB_SPEEDRUN;
import static com.norratia.android.demo.WatchScenario.alice;
import static com.norratia.android.demo.WatchScenario.await;
import static com.norratia.android.demo.WatchScenario.bob;
import static com.norratia.android.demo.WatchScenario.editPopup;
import static com.norratia.android.demo.WatchScenario.id;
import static com.norratia.android.demo.WatchScenario.list;
import static com.norratia.android.demo.WatchScenario.row;
import static com.norratia.android.demo.WatchScenario.text;
import static com.norratia.android.demo.WatchScenario.users;
import static com.norratia.android.demo.WatchScenario.videos;
import static com.norratia.android.demo.WatchScenario.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.DemoGlThread;
import com.norratia.android.demo.RecordScenario;
import com.norratia.android.demo.ScreensScenario;
import com.norratia.android.demo.WatchScenario;
import com.norratia.android.demo.WebApiScenario;
import com.norratia.android.testing.WebApiStandIn;
import com.norratia.android.ui.fragments.FollowListFragment;
import com.norratia.android.ui.fragments.ProfileFragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The profile tab lists the signed-in user's videos with her follow counts; the edit popup makes a
 * video private and deletes one; her follow lists open, a row opens that user's profile with his
 * videos, and her own row in a list has no follow button.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Test
    public void theProfileListsTheUsersVideosAndEditsThem() throws Exception {
        WebApiScenario.start();
        WebApiStandIn server = WebApiScenario.server;
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        DemoGameActivity.awaitInit();
        WatchScenario.seed(server);
        // The mutual follow is why alice's following and followers counts both read 1 below.
        server.follow(alice, bob);
        server.follow(bob, alice);
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        final NorratiaActivity activity = WatchScenario.open(game).get();

        ScreensScenario.tapTab(activity, 1);
        final ListView mine = list(activity, 1);
        // Waits on both the two videos and the following count before reading the other header
        // texts, so those reads see loaded values.
        await(activity, () -> videos(mine).size() == 2 && text(activity, 1, "followingCount").equals("1"));
        assertEquals("alice", text(activity, 1, "username"));
        assertEquals("1", text(activity, 1, "followersCount"));
        assertEquals("2", text(activity, 1, "videosCount"));

        PopupWindow popup = editPopup(activity, mine, ALICE_BOSS);
        popup.getContentView().findViewById(id("privatePublic")).performClick();
        final WebApiStandIn.Video boss = server.video(WatchScenario.videoId(mine, ALICE_BOSS));
        // Waits until both the server record and the list's model are private, so the privateText
        // check on the row sees the updated state.
        await(activity, () -> boss.isPrivate && WatchScenario.videoModel(mine, ALICE_BOSS).user_private);
        assertEquals(View.VISIBLE, row(mine, ALICE_BOSS).findViewById(id("privateText")).getVisibility());
        popup.dismiss();
        popup = editPopup(activity, mine, ALICE_FIRST);
        // The id is read before deleting because the row, and with it the id lookup, is gone
        // afterwards.
        String first = WatchScenario.videoId(mine, ALICE_FIRST);
        popup.getContentView().findViewById(id("delete")).performClick();
        // Delete is clicked twice; the test expects the video gone only after the second click.
        popup.getContentView().findViewById(id("delete")).performClick();
        await(activity, () -> videos(mine).size() == 1);
        // A null from the server for the captured id shows the video was removed there, not just
        // hidden in the list.
        assertNull(server.video(first));
        assertEquals(ALICE_BOSS, videos(mine).get(0).title);

        // her followers: bobby; his row opens his profile, with his video and follow counts
        view(activity.getTabFragmentManager().topOfTab(1), "followersCountContainer").performClick();
        // settle lets the fragment change finish before the top of tab 1 is read.
        WatchScenario.settle(activity);
        assertTrue(activity.getTabFragmentManager().topOfTab(1) instanceof FollowListFragment);
        final ListView followers = list(activity, 1);
        await(activity, () -> users(followers).size() == 1);
        assertEquals(Arrays.asList("bobby"), users(followers));
        // Position getHeaderViewsCount() is the first data row past the list's headers, here
        // bob's.
        followers.performItemClick(null, followers.getHeaderViewsCount(), 0);
        WatchScenario.settle(activity);
        assertTrue(activity.getTabFragmentManager().topOfTab(1) instanceof ProfileFragment);
        final ListView his = list(activity, 1);
        // The username is part of the condition so that the header being checked belongs to bob's
        // loaded profile.
        await(activity, () -> videos(his).size() == 1 && text(activity, 1, "username").equals("bobby"));
        assertEquals(BOB_SPEEDRUN, videos(his).get(0).title);
        // alice follows bob, so his followers count is 1.
        assertEquals("1", text(activity, 1, "followersCount"));

        // his followers: alice herself, whose row has no follow button
        view(activity.getTabFragmentManager().topOfTab(1), "followersCountContainer").performClick();
        WatchScenario.settle(activity);
        final ListView hisFollowers = list(activity, 1);
        await(activity, () -> users(hisFollowers).size() == 1);
        assertEquals(Arrays.asList("alice"), users(hisFollowers));
        // Builds the first data row straight from the adapter, with no view to reuse, so it
        // reflects the adapter's own choice for alice's row.
        ViewGroup own = (ViewGroup) hisFollowers.getAdapter().getView(hisFollowers.getHeaderViewsCount(), null, hisFollowers);
        // The child at index 1 is taken as the follow button; checking not VISIBLE accepts either
        // GONE or INVISIBLE.
        assertNotEquals(View.VISIBLE, own.getChildAt(1).getVisibility());
        gl.quit();
    }
}
