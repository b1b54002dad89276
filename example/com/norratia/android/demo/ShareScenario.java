package com.norratia.android.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.UploadService;
import com.norratia.android.core.Video;
import com.norratia.android.social.SocialServiceRegistry;
import com.norratia.android.testing.WebApiStandIn;
import com.norratia.android.ui.NorratiaActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import app.util.NorratiaUtils;

/**
 * The player uploads and shares a clip (-Ddemo.share=true). The game records a clip
 * (RecordScenario), picks its share targets and texts, opens the share view with showView(), and
 * the player taps share offline (the code's no-internet dialog), then enters a title, picks
 * Facebook and email and shares; once that is done the player shares again with an empty title. Under Robolectric
 * startService only records the intent, so the harness starts UploadService from it as the system
 * would; the share intents the SDK starts are recorded the same way, and printed. The game's
 * listener (EventsScenario's) prints the upload and share callbacks.
 */
public final class ShareScenario {
    public static final String TITLE = "My best run";

    private ShareScenario() {
    }

    /**
     * Waits (running the main thread's queue) until the game's listener heard count more
     * NorratiaVideoFinishedUploading callbacks than before and the upload service stopped itself,
     * the upload thread's last step.
     */
    public static boolean awaitFinished(GameListener listener, int before, int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The callback counts are cumulative, so count is taken relative to before: 1 after
            // the first share, 2 after the reshare. A null service means none was started.
            // stopSelf is the upload thread's last step, so by then its callbacks are posted, and
            // the extra idle delivers them.
            if (finished(listener) >= before + count && (service == null || shadowOf(service.get()).isStoppedBySelf())) {
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
            Thread.sleep(20);
        }
        // A timeout returns false rather than throwing, and the scenario prints that result.
        return false;
    }

    /** How many NorratiaVideoFinishedUploading callbacks the listener heard. */
    public static int finished(GameListener listener) {
        int finished = 0;
        for (String e : listener.events()) {
            // This relies on the listener recording each callback as its name followed by "(".
            if (e.startsWith("NorratiaVideoFinishedUploading(")) finished++;
        }
        return finished;
    }

    /** The game's settings for sharing: its four targets and its default texts. */
    public static void configure() {
        Norratia.setShareTargets(new int[] {Norratia.ShareTarget.FACEBOOK, Norratia.ShareTarget.EMAIL,
                Norratia.ShareTarget.LINE, Norratia.ShareTarget.KAKAOTALK});
        Norratia.setDefaultEmailSubject("A clip from Demo Game");
        Norratia.setDefaultEmailBody("Watch it here: $(NORRATIA_VIDEO_LINK)");
        Norratia.setDefaultFacebookDescription("Played on Demo Game");
    }

    /** Opens the share view on the recorded clip (the game's GL thread must be drawing). */
    public static ActivityController<NorratiaActivity> openShareView(Activity game) throws Exception {
        Norratia.showView();
        return ScreensScenario.open(ScreensScenario.awaitStartedActivity(game, 10000));
    }

    /** Taps the share option whose label is text (as the screen shows it). */
    public static void pick(NorratiaActivity activity, String text) {
        // The share options sit in a 2x2 grid with ids share_<row>_<column> and
        // share_<row>_<column>_text, e.g. share_1_0. The four configured targets fill it. The
        // label must match exactly as shown, e.g. "FACEBOOK".
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                TextView label = (TextView) activity.findViewById(
                        NorratiaUtils.getResourceId("id", "share_" + i + "_" + j + "_text"));
                if (label.getText().toString().equals(text)) {
                    activity.findViewById(NorratiaUtils.getResourceId("id", "share_" + i + "_" + j)).performClick();
                    ScreensScenario.settle(activity);
                    return;
                }
            }
        }
        // No option with that label throws.
        throw new IllegalArgumentException("no share option " + text);
    }

    /** Enters the title and taps share; returns the intent the screen started the upload with. */
    public static Intent share(NorratiaActivity activity, String title) {
        ((EditText) activity.findViewById(NorratiaUtils.getResourceId("id", "description"))).setText(title);
        activity.findViewById(NorratiaUtils.getResourceId("id", "share")).performClick();
        ScreensScenario.settle(activity);
        // Takes the recorded start off the queue. It is null when the tap started no upload, as
        // when offline.
        return shadowOf(activity).getNextStartedService();
    }

    /** The running upload service; the system holds it while it runs (UploadTask refers to it weakly). */
    public static ServiceController<UploadService> service;
    private static int startId;

    /**
     * What the system does with a startService intent: create the service if it is not running
     * (or once it stopped itself, after destroying it) and deliver the intent.
     */
    public static UploadService startService(Intent intent) {
        // A stopped service is not reused: it is destroyed, and the next intent creates a new
        // instance, as the system would.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        if (service == null) {
            service = Robolectric.buildService(UploadService.class, intent).create();
        }
        // Each delivery gets the next start id, 1 for the first, as the system numbers them.
        service.withIntent(intent).startCommand(0, ++startId);
        return service.get();
    }

    public static void run(Activity game) throws Exception {
        // With the SDK disabled nothing can be recorded or shown, so the scenario stops here.
        if (!Norratia.isEnabled()) {
            System.out.println("share: the SDK is disabled");
            return;
        }
        System.out.println("the game records a clip to share:");
        RecordScenario.run();
        WebApiStandIn server = WebApiScenario.server;
        Video video = Norratia.getVideoToShare();
        File clip = new File(video.getVideoPath());
        GameListener listener = EventsScenario.listener;
        // Taken before any share, so uploads from earlier in the session do not satisfy
        // awaitFinished.
        int before = finished(listener);
        configure();
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        try {
            ActivityController<NorratiaActivity> screens = openShareView(game);
            NorratiaActivity activity = screens.get();
            StringBuilder tree = new StringBuilder();
            ScreensScenario.dump(ScreensScenario.page(activity, 0).getView(), "  ", tree);
            System.out.print("showView() opened the share tab:\n" + tree);
            Button shareButton = (Button) activity.findViewById(NorratiaUtils.getResourceId("id", "share"));

            ConnectivityManager network = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo online = network.getActiveNetworkInfo();
            // While offline, the tap should show the no-internet dialog and start no upload. The
            // saved network info is put back afterwards.
            shadowOf(network).setActiveNetworkInfo(null);
            Intent upload = share(activity, TITLE);
            System.out.println("share tapped offline: dialog \"" + ScreensScenario.dialogTitle((AlertDialog) ShadowDialog.getLatestDialog())
                    + "\", upload started: " + (upload != null));
            shadowOf(network).setActiveNetworkInfo(online);

            pick(activity, "FACEBOOK");
            pick(activity, "EMAIL");
            System.out.println("picked: Facebook (linked: " + SocialServiceRegistry.getService(Norratia.ShareTarget.FACEBOOK).isLoggedIn()
                    + "), Email");
            upload = share(activity, TITLE);
            System.out.println("share tapped with title \"" + TITLE + "\": button \"" + shareButton.getText() + "\", service intent "
                    + (upload == null ? "none" : upload.getComponent().getShortClassName()));
            startService(upload);
            System.out.println("upload finished: " + awaitFinished(listener, before, 1, 60000));
            printShares(activity);

            WebApiStandIn.Video stored = server.videos().get(server.videos().size() - 1);
            // A missing object prints as 0 bytes.
            byte[] bytes = server.object(stored.bucket, stored.key);
            System.out.println("stand-in video " + stored.id + ": title \"" + stored.title + "\", uploaded=" + stored.uploaded
                    + ", " + (bytes == null ? 0 : bytes.length) + " bytes, equal to the clip file ("
                    + clip.length() + " bytes): " + Arrays.equals(bytes, Files.readAllBytes(clip.toPath())));
            System.out.println("  reserved: " + stored.reserved);
            System.out.println("  uploaded: " + stored.completed);
            System.out.println("share button: \"" + shareButton.getText() + "\", enabled=" + shareButton.isEnabled());

            // again, with an empty title: a reshare of the uploaded video; the email's subject is
            // then the game's default subject
            upload = share(activity, "");
            startService(upload);
            System.out.println("shared again with an empty title (a reshare, nothing uploaded): " + awaitFinished(listener, before, 2, 60000));
            printShares(activity);
            System.out.println("  uploaded: " + server.video(stored.id).completed);
            ScreensScenario.close(screens);
        } finally {
            gl.quit();
        }
    }

    /** The share intents the screen started: the email chooser's mail, and LINE's link. */
    static void printShares(NorratiaActivity activity) {
        Intent started;
        // Drains every start the screen recorded. A chooser wraps its intent in EXTRA_INTENT;
        // other starts, such as LINE's link, print as they are.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null) {
                System.out.println("started: chooser \"" + started.getStringExtra(Intent.EXTRA_TITLE) + "\" for " + inner.getAction()
                        + " " + inner.getData() + ", subject \"" + inner.getStringExtra(Intent.EXTRA_SUBJECT) + "\", text \""
                        + inner.getStringExtra(Intent.EXTRA_TEXT) + "\"");
            } else {
                System.out.println("started: " + started.getAction() + " " + started.getData());
            }
        }
    }
}
