package com.norratia.android.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.testing.WebApiStandIn;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.fragments.WatchFragment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.util.NorratiaUtils;

/**
 * The community screens against the web API stand-in (-Ddemo.watch=true): two users with three
 * videos, "alice" signed in on this device. showWatchView() opens the watch tab, whose feed lists
 * the videos; tapping bobby's video plays it and counts a view; an empty comment can't be posted,
 * a written one shows in the list; like and follow change the counts on the stand-in and on
 * screen; the author's name opens his profile. On the profile tab alice's own videos are listed,
 * one is made private and one deleted through the edit popup, and her following list shows bobby.
 * Under Robolectric the player is the MediaPlayer shadow: the device's part, a playable stream
 * behind each video URL, is registered with it (ShadowMediaPlayer.addMediaInfo).
 */
public final class WatchScenario {
    public static final String ALICE_FIRST = "Alice's first run";
    public static final String ALICE_BOSS = "Alice's boss fight";
    public static final String BOB_SPEEDRUN = "Bob's speedrun";

    public static WebApiStandIn.Account alice;
    public static WebApiStandIn.Account bob;

    private WatchScenario() {
    }

    /** Two users and three videos (with thumbnails) on the stand-in; alice signed in on this device. */
    public static void seed(WebApiStandIn server) throws IOException {
        alice = server.addAccount("alice", "alicepass", "alice@example.com");
        bob = server.addAccount("bobby", "bobbypass", "bob@example.com");
        addVideo(server, alice, ALICE_FIRST, true);
        addVideo(server, alice, ALICE_BOSS, false);
        addVideo(server, bob, BOB_SPEEDRUN, true);
        signIn(server, alice);
    }

    /**
     * An uploaded 5-second video with its thumbnail. The device's part: the MediaPlayer shadow is
     * given a playable stream behind the video's URL.
     */
    public static WebApiStandIn.Video addVideo(WebApiStandIn server, WebApiStandIn.Account owner, String title, boolean featured)
            throws IOException {
        WebApiStandIn.Video video = server.addVideo(owner, title, featured, new byte[2048]);
        video.duration = 5;
        // a minute newer than the one added before, so the feed's newest-first order is fixed
        video.uploadTime = System.currentTimeMillis() - 60000L * (1000 - server.videos().size());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        server.addThumbnail(video, jpeg.toByteArray());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "/" + video.bucket + ".s3.amazonaws.com/" + video.key),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        return video;
    }

    /** The device after a sign-in: the four values SignInFragment stores. */
    public static void signIn(WebApiStandIn server, WebApiStandIn.Account account) {
        Norratia.getSharedPreferences().edit().putString("NorratiaEmail", account.email)
                .putString("NorratiaUsername", account.username).putString("NorratiaUserToken", server.signIn(account))
                .putString("NorratiaUserId", account.id).apply();
    }

    public static void run(Activity game) throws Exception {
        WebApiStandIn server = WebApiScenario.server;
        int before = server.requests().size();
        seed(server);
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        try {
            ActivityController<NorratiaActivity> screens = open(game);
            final NorratiaActivity activity = screens.get();
            final ListView feed = list(activity, 0);
            await(activity, () -> videos(feed).size() == 3);
            await(activity, () -> featuredThumbnails(activity) == 2);
            System.out.println("watch feed: featured \"" + text(activity, 0, "featuredVideosCount") + "\" (thumbnails shown: "
                    + featuredThumbnails(activity) + "), listed " + describe(videos(feed)));

            WatchFragment watch = openVideo(activity, feed, BOB_SPEEDRUN);
            final WebApiStandIn.Video bobVideo = server.video(watch.videos.get(0).video_id);
            await(activity, () -> bobVideo.views == 1 && text(watch, "views").equals("1"));
            System.out.println("opened \"" + BOB_SPEEDRUN + "\": " + ScreensScenario.where(activity) + ", playing="
                    + watch.videoPlayer.isPlaying() + ", duration " + watch.videoPlayer.getDuration() + " ms, views on stand-in "
                    + bobVideo.views + ", on screen " + text(watch, "views"));

            Button post = (Button) view(watch, "postComment");
            System.out.println("empty comment field: Post shown=" + post.isShown());
            postComment(activity, watch, "Nice run!");
            System.out.println("posted a comment: list " + comments(watch) + ", on stand-in " + bobVideo.comments.size()
                    + ", on screen \"" + text(watch, "commentsCount") + "\"; the field is empty again, Post shown=" + post.isShown());

            view(watch, "likeUnlike").performClick();
            await(activity, () -> bobVideo.likes.size() == 1 && text(watch, "likes").equals("1"));
            System.out.println("liked: likes on stand-in " + bobVideo.likes.size() + ", on screen " + text(watch, "likes"));
            view(watch, "followUnfollow").performClick();
            await(activity, () -> alice.followees.contains(bob.id) && text(watch, "followersCount").startsWith("1 "));
            System.out.println("followed bobby: alice follows " + alice.followees + " on stand-in, on screen \""
                    + text(watch, "followersCount") + "\"");

            view(watch, "author").performClick();
            settle(activity);
            final ListView bobsProfile = list(activity, 0);
            await(activity, () -> videos(bobsProfile).size() == 1);
            settle(activity);
            System.out.println("tapped the author: " + ScreensScenario.where(activity) + ", " + text(activity, 0, "username")
                    + " with " + text(activity, 0, "followersCount") + " follower(s), videos " + describe(videos(bobsProfile)));

            ScreensScenario.tapTab(activity, 1);
            final ListView mine = list(activity, 1);
            await(activity, () -> videos(mine).size() == 2);
            System.out.println("profile tab: " + ScreensScenario.where(activity) + ", videos " + describe(videos(mine)));
            PopupWindow popup = editPopup(activity, mine, ALICE_BOSS);
            popup.getContentView().findViewById(id("privatePublic")).performClick();
            final WebApiStandIn.Video boss = server.video(videoId(mine, ALICE_BOSS));
            await(activity, () -> boss.isPrivate && videoModel(mine, ALICE_BOSS).user_private);
            System.out.println("made \"" + ALICE_BOSS + "\" private: on stand-in private=" + boss.isPrivate
                    + ", its row shows Private=" + (row(mine, ALICE_BOSS).findViewById(id("privateText")).getVisibility() == View.VISIBLE));
            popup.dismiss();
            popup = editPopup(activity, mine, ALICE_FIRST);
            final String first = videoId(mine, ALICE_FIRST);
            popup.getContentView().findViewById(id("delete")).performClick();
            popup.getContentView().findViewById(id("delete")).performClick();
            await(activity, () -> videos(mine).size() == 1);
            System.out.println("deleted \"" + ALICE_FIRST + "\": on stand-in " + (server.video(first) != null) + ", listed "
                    + describe(videos(mine)));

            ScreensScenario.page(activity, 1).getView().findViewById(id("followingCountContainer")).performClick();
            settle(activity);
            final ListView following = list(activity, 1);
            await(activity, () -> users(following).size() == 1);
            System.out.println("following list: " + ScreensScenario.where(activity) + ", " + users(following));

            System.out.println("requests of the watch screens:");
            for (String request : server.requests().subList(before, server.requests().size())) {
                System.out.println("  " + request);
            }
            activity.finish();
            ScreensScenario.close(screens);
        } finally {
            gl.quit();
            // alice signs out again, so the rest of the session runs as a guest, as it would without this scenario
            Norratia.getSharedPreferences().edit().remove("NorratiaUsername").remove("NorratiaUserToken")
                    .remove("NorratiaEmail").remove("NorratiaUserId").apply();
        }
    }

    // ---- driving the screens

    /** showWatchView() (the game's GL thread must be drawing) and the screens it opens, once the feed has a video. */
    public static ActivityController<NorratiaActivity> open(Activity game) throws Exception {
        Norratia.showWatchView();
        ActivityController<NorratiaActivity> screens = ScreensScenario.open(ScreensScenario.awaitStartedActivity(game, 10000));
        final ListView feed = list(screens.get(), 0);
        await(screens.get(), () -> videos(feed).size() > 0);
        return screens;
    }

    /** Runs the main looper (AsyncTask results, player callbacks) until the condition holds. */
    public static void await(NorratiaActivity activity, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("timed out waiting on the screens");
            }
            settle(activity);
            Thread.sleep(20);
        }
        settle(activity);
    }

    public static void settle(NorratiaActivity activity) {
        ScreensScenario.settle(activity);
    }

    /** The list of the screen on top of a tab (feed, profile, follow list; the player's comments). */
    public static ListView list(NorratiaActivity activity, int tab) {
        Fragment top = activity.getTabFragmentManager().topOfTab(tab);
        View list = top.getView().findViewById(id("list"));
        return (ListView) (list != null ? list : top.getView().findViewById(id("intermediateBottom")));
    }

    /** Taps the feed row of the video with this title and returns the player screen it opens. */
    public static WatchFragment openVideo(NorratiaActivity activity, ListView list, String title) throws Exception {
        int position = position(list, title);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        settle(activity);
        final WatchFragment watch = (WatchFragment) activity.getTabFragmentManager().topOfTab(activity.getViewPager().getCurrentItem());
        await(activity, () -> watch.videoPlayer != null && watch.videoPlayer.isPlaying());
        return watch;
    }

    /**
     * The featured strip's thumbnails that Picasso has filled in. Picasso hands its loaded images
     * over in batches 200 ms apart on Robolectric's clock, so the clock moves on 20 ms first.
     */
    public static int featuredThumbnails(NorratiaActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ViewGroup strip = (ViewGroup) ((ViewGroup) view(activity.getTabFragmentManager().topOfTab(0), "featuredScrollView")).getChildAt(0);
        int shown = 0;
        for (int i = 0; i < strip.getChildCount(); i++) {
            shown += ((ImageView) strip.getChildAt(i)).getDrawable() != null ? 1 : 0;
        }
        return shown;
    }

    /** Types the comment and taps Post; waits for the answer. */
    public static void postComment(NorratiaActivity activity, WatchFragment watch, String comment) throws Exception {
        ((EditText) view(watch, "addComment")).setText(comment);
        final Button post = (Button) view(watch, "postComment");
        post.performClick();
        await(activity, () -> post.isEnabled());
    }

    /** Taps the edit box of the row of the video with this title; returns the popup it opens. */
    public static PopupWindow editPopup(NorratiaActivity activity, ListView list, String title) {
        row(list, title).findViewById(id("editVideoTouchBox")).performClick();
        settle(activity);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The row view the list's adapter makes for the video with this title. */
    public static View row(ListView list, String title) {
        int position = position(list, title);
        return list.getAdapter().getView(position, null, list);
    }

    static int position(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof VideoModel && title.equals(((VideoModel) item).title)) {
                return i;
            }
        }
        throw new IllegalStateException("no row for " + title);
    }

    public static String videoId(ListView list, String title) {
        return videoModel(list, title).video_id;
    }

    public static VideoModel videoModel(ListView list, String title) {
        return (VideoModel) list.getAdapter().getItem(position(list, title));
    }

    public static List<VideoModel> videos(ListView list) {
        List<VideoModel> videos = new ArrayList<VideoModel>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof VideoModel) {
                videos.add((VideoModel) list.getAdapter().getItem(i));
            }
        }
        return videos;
    }

    public static List<String> users(ListView list) {
        List<String> users = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof UserModel) {
                users.add(((UserModel) list.getAdapter().getItem(i)).username);
            }
        }
        return users;
    }

    public static List<String> comments(WatchFragment watch) {
        ListView list = (ListView) view(watch, "intermediateBottom");
        List<String> comments = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof CommentModel) {
                CommentModel comment = (CommentModel) list.getAdapter().getItem(i);
                comments.add(comment.user.username + ": " + comment.comment);
            }
        }
        return comments;
    }

    static String describe(List<VideoModel> videos) {
        StringBuilder out = new StringBuilder("[");
        for (VideoModel v : videos) {
            out.append(out.length() > 1 ? ", " : "").append('"').append(v.title).append("\" by ")
                    .append(v.user == null ? "?" : v.user.username).append(v.user_private ? " (private)" : "");
        }
        return out.append(']').toString();
    }

    public static View view(Fragment fragment, String name) {
        return fragment.getView().findViewById(id(name));
    }

    public static String text(Fragment fragment, String name) {
        return ((TextView) view(fragment, name)).getText().toString();
    }

    public static String text(NorratiaActivity activity, int tab, String name) {
        return text(activity.getTabFragmentManager().topOfTab(tab), name);
    }

    public static int id(String name) {
        return NorratiaUtils.getResourceId("id", name);
    }
}
