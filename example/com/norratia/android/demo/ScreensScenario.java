package com.norratia.android.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.NorratiaListener;
import com.norratia.android.ui.NorratiaActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.util.NorratiaUtils;

/**
 * The game opens the SDK's screens (-Ddemo.screens=true). Before it records: showView() with no
 * clip gives the code's no-video dialog; showWatchView() opens the screens on the watch tab, and a
 * tab tap, a pushed screen and back presses move through the tab stacks. After RecordScenario's
 * clip: showView() opens the share tab, where sharing offline stops at the no-internet dialog.
 * Each tab's view tree is printed. The game's GL thread (DemoGlThread) keeps drawing, because the
 * worker waits for a frame before it starts the screens. Under Robolectric startActivity only
 * records the intent, so the harness builds the started activity from it, and after finish() it
 * drives the rest of the lifecycle, as the system would.
 */
public class ScreensScenario {
    /** Events the SDK reports to the game. */
    public static final StringBuffer events = new StringBuffer();

    /** Before the game records: showView() with no clip, then the watch view and its tabs. */
    public static void beforeClip(Activity game) throws Exception {
        // Added only here, and events is never cleared, so afterClip's print also holds the events
        // of this run.
        Norratia.addListener(new EventLog());
        // The worker waits for a frame before it starts the screens, so this thread must be
        // drawing before any show call. finally quits it even when a wait times out.
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        try {
            // the game asks for the warning when there is no clip to share (off by default)
            Norratia.setVideoIncompleteWarningEnabled(true);
            Norratia.showView();
            // Throws IllegalStateException if no dialog shows within 10 seconds.
            AlertDialog dialog = awaitNoVideoDialog(game, 10000);
            System.out.println("showView() with no clip: dialog \"" + dialogTitle(dialog) + "\"");
            dialog.dismiss();

            Norratia.showWatchView();
            ActivityController<NorratiaActivity> screens = open(awaitStartedActivity(game, 10000));
            NorratiaActivity activity = screens.get();
            printTabs("showWatchView()", activity);

            // the profile tab: tap it, open sign-in from its header, then back twice
            tapTab(activity, 1);
            System.out.println("tapped tab 1: " + where(activity));
            activity.findViewById(NorratiaUtils.getResourceId("id", "signIn")).performClick();
            settle(activity);
            System.out.println("tapped Sign in: " + where(activity));
            activity.onBackPressed();
            settle(activity);
            System.out.println("back: " + where(activity));
            activity.onBackPressed();
            // No settle here. A back press on the tab's first screen finishes the activity, and
            // close() drives the rest.
            System.out.println("back on the tab's first screen: finishing=" + activity.isFinishing());
            close(screens);
            System.out.println("events:" + events);
        } finally {
            gl.quit();
        }
    }

    /** After the game recorded a clip (RecordScenario): showView() opens the share tab. */
    public static void afterClip(Activity game) throws Exception {
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        try {
            Norratia.showView();
            ActivityController<NorratiaActivity> screens = open(awaitStartedActivity(game, 10000));
            printTabs("showView() after a clip", screens.get());
            // offline, the share button shows the code's no-internet dialog
            ConnectivityManager network = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Keep the active network so it can be put back. A null active network is how the
            // share screen sees no internet.
            NetworkInfo online = network.getActiveNetworkInfo();
            shadowOf(network).setActiveNetworkInfo(null);
            screens.get().findViewById(NorratiaUtils.getResourceId("id", "share")).performClick();
            settle(screens.get());
            System.out.println("share tapped offline: dialog \"" + dialogTitle((AlertDialog) ShadowDialog.getLatestDialog()) + "\"");
            // Restored before going on, so the later screens and scenarios run online.
            shadowOf(network).setActiveNetworkInfo(online);
            screens.get().findViewById(NorratiaUtils.getResourceId("id", "tabbar_back")).performClick();
            System.out.println("tabbar_back: finishing=" + screens.get().isFinishing());
            close(screens);
            System.out.println("events:" + events);
        } finally {
            gl.quit();
        }
    }

    /** Waits for the worker's startActivity and returns the recorded intent. */
    public static Intent awaitStartedActivity(Activity game, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The worker's startActivity runs through the main thread, so each pass runs the main
            // looper. getNextStartedActivity takes the intent off the recorded queue, so a second
            // call won't see it again.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(game).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            // Sleeping between passes gives the worker and GL threads time. The limit is in
            // wall-clock milliseconds.
            Thread.sleep(20);
        }
        throw new IllegalStateException("the SDK started no activity");
    }

    /** Waits for the worker to show the no-video dialog on the game's fragment manager. */
    public static AlertDialog awaitNoVideoDialog(Activity game, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment shown = (DialogFragment) game.getFragmentManager().findFragmentByTag("InvalidVideoDialogFragment");
            // The fragment can be found by its tag before its dialog exists, so both must be
            // non-null before the cast.
            if (shown != null && shown.getDialog() != null) {
                return (AlertDialog) shown.getDialog();
            }
            Thread.sleep(20);
        }
        throw new IllegalStateException("the SDK showed no dialog");
    }

    public static String dialogTitle(AlertDialog dialog) {
        // String.valueOf prints a missing title as "null".
        return String.valueOf(((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getTitle());
    }

    public static ActivityController<NorratiaActivity> open(Intent intent) {
        ActivityController<NorratiaActivity> controller =
                Robolectric.buildActivity(NorratiaActivity.class, intent).setup();
        settle(controller.get());
        return controller;
    }

    public static void settle(NorratiaActivity activity) {
        // Idle, run the pending transactions, then idle again. The first idle can queue new
        // transactions, and a transaction can post further messages.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** After finish(), the system takes the activity down. */
    public static void close(ActivityController<NorratiaActivity> controller) {
        // Under Robolectric finish() only marks the activity. The controller steps it through
        // pause, stop and destroy, and the looper then runs what the teardown posted.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void tapTab(NorratiaActivity activity, int index) {
        activity.getTabBar().get(index).getView().performClick();
        settle(activity);
    }

    /** The page on screen, the selected tab and the screen on top of the page's stack. */
    public static String where(NorratiaActivity activity) {
        int page = activity.getViewPager().getCurrentItem();
        // topOfTab can be null, which is printed as "-".
        Fragment top = activity.getTabFragmentManager().topOfTab(page);
        return "page " + page + " (" + activity.getTabBar().get(page).getType() + ", selected="
                + activity.getTabBar().get(page).getView().isSelected() + "), top "
                + (top == null ? "-" : top.getClass().getSimpleName());
    }

    /** The page the pager shows for a tab: FragmentPagerAdapter tags it with the pager id and index. */
    public static Fragment page(NorratiaActivity activity, int index) {
        // FragmentPagerAdapter's tag, e.g. "android:switcher:42:1" for pager id 42 and tab 1. It
        // is null until the pager has made that page.
        return activity.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + activity.getViewPager().getId() + ":" + index);
    }

    static void printTabs(String opened, NorratiaActivity activity) {
        // mode prints as -1 when the intent carries no such extra.
        System.out.println(opened + " opened " + activity.getClass().getName() + " mode="
                + activity.getIntent().getIntExtra("mode", -1) + ", " + activity.getTabBar().size() + " tabs, on "
                + where(activity));
        StringBuilder tree = new StringBuilder();
        dump(activity.findViewById(NorratiaUtils.getResourceId("id", "tabbar")), "  ", tree);
        System.out.print(tree);
        for (int i = 0; i < activity.getTabBar().size(); i++) {
            tree = new StringBuilder();
            // Every tab's page must already exist, because page() gives null for one the pager has
            // not made.
            dump(page(activity, i).getView(), "  ", tree);
            System.out.print("tab " + i + " " + activity.getTabBar().get(i).getType() + ":\n" + tree);
        }
    }

    /** The view tree, one view a line: class, id name, text where the view has one, visibility. */
    public static void dump(View view, String indent, StringBuilder out) {
        String id = view.getId() == View.NO_ID ? "" : " #" + name(view, view.getId());
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0
                ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // getCreatedFromResId is 0 or less for a drawable not made from a resource, such as a
            // loaded bitmap, which prints as a bare " image". An image replaces any text.
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            text = image > 0 ? " image=" + name(view, image) : " image";
        }
        String shown = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
        out.append(indent).append(view.getClass().getSimpleName()).append(id).append(text).append(shown).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ", out);
            }
        }
    }

    /** A resource's name; the tab containers' ids are set in code and have none. */
    static String name(View view, int id) {
        // Ids from the app's own resources carry package byte 0x7f; for example, 0x7f0a0012 >>> 24
        // is 0x7f. An id set in code, such as 5, gives 0 and is printed as a number, since
        // getResourceEntryName would throw for it. The unsigned shift keeps an id with the top bit
        // set from coming out negative.
        return (id >>> 24) == 0x7f ? view.getResources().getResourceEntryName(id) : String.valueOf(id);
    }

    /**
     * Only the view callbacks are logged; the upload and share ones are left empty.
     */
    public static class EventLog implements NorratiaListener {
        public void NorratiaVideoThumbnailReadyAtFilePath(String filePath) {}
        public void NorratiaVideoFinishedUploading(String videoId, boolean success) {}
        public void NorratiaVideoUploadProgressed(String videoId, float progress) {}
        public void NorratiaVideoWillBeginUploading(String videoId, String title) {}
        public void NorratiaVideoSharedTo(String videoId, String destination, boolean success) {}
        public void NorratiaVideoSharedToFacebook(String videoId, boolean success) {}
        public void NorratiaVideoSharedToTwitter(String videoId, boolean success) {}
        public void NorratiaVideoSharedToYoutube(String videoId, boolean success) {}
        public void NorratiaViewDidAppear() { events.append(" DidAppear"); }
        public void NorratiaViewDidDisappear() { events.append(" DidDisappear"); }
        public void NorratiaViewDidNotAppear() { events.append(" DidNotAppear"); }
    }
}
