/*
 * Counts five named events for the life of the process and sends a subset of events to Mixpanel,
 * chosen by a per-device hash. track() bumps the matching counter and sends a report of the
 * cumulative counts once the UTC day has changed. It then forwards the event to Mixpanel only if
 * the event's category is sampled on this device. The sampled flags stay false until setRates()
 * computes them, so no single events are sent before that. The single instance reads the device ID
 * through Norratia's activity when it is built.
 */
package com.norratia.android;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class NorratiaAnalytics {

    private static NorratiaAnalytics instance = null;
    /**
     * The hash of the device's Android ID, or of its key name when it has none, decides whether
     * this device is sampled; see setRates().
     */
    private int deviceIdHash = android.provider.Settings.Secure.ANDROID_ID.hashCode();
    /**
     * A category is sampled when hash % rate == 0, so a rate of 1 samples every device and 1000
     * about one in a thousand.
     */
    private int recordingSampleRate = 1000;
    private int viewingSampleRate = 1000;
    private int uiActionsSampleRate = 10;
    private int sharingSampleRate = 1;
    
    /**
     * The daily report does not reset these counts; only resetCounts() zeroes them.
     */
    private int startRecordingCount = 0;
    private int viewPresentedCount = 0;
    private int replayClickedCount = 0;
    private int uploadSucceededCount = 0;
    private int videoViewedCount = 0;

    /**
     * The constructor moves this back one day in GMT, so the first track() call sends a report.
     */
    private Calendar lastCalendar = Calendar.getInstance(Locale.US);

    private boolean recordingSampled = false;
    private boolean viewingSampled = false;
    private boolean uiActionsSampled = false;
    private boolean sharingSampled = false;

    private static boolean useTabletAnalytics = false;
    
    public enum KC_ANALYTICS_TYPE {
        KC_ANALYTICS_RECORDING,
        KC_ANALYTICS_VIEWING,
        KC_ANALYTICS_UI_ACTIONS,
        KC_ANALYTICS_SHARING
    }

    NorratiaAnalytics() {  
        String androidId = android.provider.Settings.Secure.getString(Norratia.getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (androidId != null) deviceIdHash = androidId.hashCode();
        TimeZone timezone = TimeZone.getTimeZone("GMT");
        lastCalendar.setTimeZone(timezone);
        lastCalendar.add(Calendar.DATE, -1);
    }

    public void track(String name, JSONObject properties, KC_ANALYTICS_TYPE analyticsType) {
        // The counters, lastCalendar and the sampled flags read below are used under this lock.
        synchronized (this) {
            if (name.equals("StartRecording")) {
                startRecordingCount++;
            }
            else if (name.equals("NorratiaViewPresented")) {
                viewPresentedCount++;
            }
            else if (name.equals("ReplayClicked")) {
                replayClickedCount++;
            }
            else if (name.equals("UploadSucceeded")) {
                uploadSucceededCount++;
            }
            else if (name.equals("NorratiaVideoViewed")) {
                videoViewedCount++;
            }
    
            Calendar calendar = Calendar.getInstance(Locale.US);
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
    
            // Compares the year and the day of the year; each time the check passes, a report with the
            // cumulative counts is sent and lastCalendar moves to today.
            if (calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR)
                    > lastCalendar.get(Calendar.YEAR) * 1000 + lastCalendar.get(Calendar.DAY_OF_YEAR)) {
                lastCalendar = calendar;
    
                CountsReportTask task = new CountsReportTask(android.provider.Settings.Secure.ANDROID_ID,
                                                             startRecordingCount,
                                                             viewPresentedCount,
                                                             replayClickedCount,
                                                             uploadSucceededCount,
                                                             videoViewedCount);
                task.execute();
            }
    
            // Runs for every event, whether or not the event was counted.
            trackIfSampled(name, properties, analyticsType);
        }
    }

    /**
     * Zeroes the five counters, so the next daily report starts from zero; it also creates the
     * instance if none exists.
     */
    public static void resetCounts() {
        sharedInstance().startRecordingCount = 0;
        sharedInstance().viewPresentedCount = 0;
        sharedInstance().replayClickedCount = 0;
        sharedInstance().uploadSucceededCount = 0;
        sharedInstance().videoViewedCount = 0;
    }

    public static void setRates(int recordingRate, int viewingRate, int uiActionsRate, int sharingRate) {
        NorratiaAnalytics sharedInstance = sharedInstance();

        // A rate of zero or less keeps the current rate, but the flag is still recomputed. For
        // example, hash 12000 with rates 1000, 0, 7, 1 samples recording (12000 % 1000 == 0),
        // viewing (kept rate 1000) and sharing, but not UI actions (12000 % 7 == 2). A negative
        // hash such as -3000 still gives 0 against 1000.
        sharedInstance.recordingSampleRate = recordingRate > 0? recordingRate : sharedInstance.recordingSampleRate;
        sharedInstance.recordingSampled = sharedInstance.deviceIdHash % sharedInstance.recordingSampleRate == 0;

        sharedInstance.viewingSampleRate = viewingRate > 0? viewingRate : sharedInstance.viewingSampleRate;
        sharedInstance.viewingSampled = sharedInstance.deviceIdHash % sharedInstance.viewingSampleRate == 0;

        sharedInstance.uiActionsSampleRate = uiActionsRate > 0? uiActionsRate : sharedInstance.uiActionsSampleRate;
        sharedInstance.uiActionsSampled = sharedInstance.deviceIdHash % sharedInstance.uiActionsSampleRate == 0;

        sharedInstance.sharingSampleRate = sharingRate > 0? sharingRate : sharedInstance.sharingSampleRate;
        sharedInstance.sharingSampled = sharedInstance.deviceIdHash % sharedInstance.sharingSampleRate == 0;
    }

    private void trackIfSampled(String name, JSONObject properties, KC_ANALYTICS_TYPE analyticsType) {
        // Adds the category's rate under "Sample Rate", creating a property object if none was
        // given, so a passed object is changed in place. Exceptions are swallowed, including those
        // from a null Mixpanel instance.
        try {
            switch(analyticsType) {
            case KC_ANALYTICS_RECORDING:
                if (recordingSampled) {
                    if (properties == null) {
                        properties = new JSONObject();
                    }
                    properties.put("Sample Rate", recordingSampleRate);
                    Norratia.getMixpanel().track(name, properties);
                }
                break;
            case KC_ANALYTICS_VIEWING:
                if (viewingSampled) {
                    if (properties == null) {
                        properties = new JSONObject();
                    }
                    properties.put("Sample Rate", viewingSampleRate);
                    Norratia.getMixpanel().track(name, properties);
                }
                break;
            case KC_ANALYTICS_UI_ACTIONS:
                if (uiActionsSampled) {
                    if (properties == null) {
                        properties = new JSONObject();
                    }
                    properties.put("Sample Rate", uiActionsSampleRate);
                    Norratia.getMixpanel().track(name, properties);
                }
                break;
            case KC_ANALYTICS_SHARING:
                if (sharingSampled) {
                    if (properties == null) {
                        properties = new JSONObject();
                    }
                    properties.put("Sample Rate", sharingSampleRate);
                    Norratia.getMixpanel().track(name, properties);
                }
                break;
            }
        } catch (Exception ignored) {}
    }

    public static NorratiaAnalytics sharedInstance() {
        // Built on first use; the constructor needs Norratia's activity.
        if (instance == null) {
            instance = new NorratiaAnalytics();
        }
        return instance;
    }
}
