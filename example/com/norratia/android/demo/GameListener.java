/*
 * Records every SDK callback as a formatted string in call order, prints it, and lets other
 * threads block until a matching one arrives. Each NorratiaListener method funnels into event(),
 * which appends under this object's monitor and calls notifyAll. await() scans the same list under
 * that monitor and waits on it in between.
 */
package com.norratia.android.demo;

import com.norratia.android.NorratiaListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The example game's listener: it prints each callback the SDK makes (with its arguments) and
 * keeps them in order, as "NorratiaViewDidAppear()", "NorratiaVideoSharedTo(id, Twitter, true)"...
 */
public class GameListener implements NorratiaListener {
    /**
     * Guarded by this object's monitor: event() only appends to it, and await() only reads it, so
     * indexes already scanned stay valid.
     */
    private final List<String> events = new ArrayList<String>();

    /** Every callback so far, in order. */
    public synchronized List<String> events() {
        // A copy, so the caller can iterate it without holding the lock while callbacks keep
        // arriving.
        return new ArrayList<String>(events);
    }

    /** Waits up to the given time for a callback that starts with the prefix, and returns it. */
    public synchronized String await(String prefix, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // from survives each wait, so only new entries are scanned. Entries that arrived before
        // the call count too, and the first match in list order wins. Because the match is by
        // prefix, "NorratiaVideoSharedTo" also matches "NorratiaVideoSharedToTwitter(id, true)".
        for (int from = 0; ; ) {
            for (; from < events.size(); from++) {
                if (events.get(from).startsWith(prefix)) {
                    return events.get(from);
                }
            }
            // A zero or negative millis returns null after one scan. After a spurious or early
            // wake, left is recomputed from the fixed deadline, so the total wait never grows.
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /**
     * Protected so a subclass can replace it; EventsScenario's faulty listener does, and then
     * nothing is recorded or printed. Floats are shown with two decimals in Locale.ROOT, so 0.5f
     * prints as "0.50" on any locale. Other arguments print by string conversion, with null as
     * "null".
     */
    protected synchronized void event(String name, Object... args) {
        StringBuilder s = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            s.append(i > 0 ? ", " : "").append(args[i] instanceof Float ? String.format(Locale.ROOT, "%.2f", args[i]) : args[i]);
        }
        String e = s.append(')').toString();
        events.add(e);
        notifyAll();
        System.out.println("listener: " + e);
    }

    @Override public void NorratiaVideoThumbnailReadyAtFilePath(String filePath) { event("NorratiaVideoThumbnailReadyAtFilePath", filePath); }
    @Override public void NorratiaVideoFinishedUploading(String videoId, boolean success) { event("NorratiaVideoFinishedUploading", videoId, success); }
    @Override public void NorratiaVideoUploadProgressed(String videoId, float progress) { event("NorratiaVideoUploadProgressed", videoId, progress); }
    @Override public void NorratiaVideoWillBeginUploading(String videoId, String url) { event("NorratiaVideoWillBeginUploading", videoId, url); }
    @Override public void NorratiaVideoSharedTo(String videoId, String destination, boolean success) { event("NorratiaVideoSharedTo", videoId, destination, success); }
    @Override public void NorratiaVideoSharedToFacebook(String videoId, boolean success) { event("NorratiaVideoSharedToFacebook", videoId, success); }
    @Override public void NorratiaVideoSharedToTwitter(String videoId, boolean success) { event("NorratiaVideoSharedToTwitter", videoId, success); }
    @Override public void NorratiaVideoSharedToYoutube(String videoId, boolean success) { event("NorratiaVideoSharedToYoutube", videoId, success); }
    @Override public void NorratiaViewDidAppear() { event("NorratiaViewDidAppear"); }
    @Override public void NorratiaViewDidDisappear() { event("NorratiaViewDidDisappear"); }
    @Override public void NorratiaViewDidNotAppear() { event("NorratiaViewDidNotAppear"); }
    @Override public void NorratiaIsEnabledChanged(boolean enabled) { event("NorratiaIsEnabledChanged", enabled); }
}
