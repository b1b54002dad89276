/*
 * Keeps one shared analytics object that counts five named events, uploads those counts when the
 * GMT day changes, and sends events to Mixpanel only for sampled devices. Sampling is per
 * category: setRates picks a rate for each category and marks the device sampled when the hash of
 * its Android ID is a multiple of that rate. track is the entry point; under the instance lock it
 * updates a count, may start an upload task, then hands the event to sendEvent. Until setRates
 * runs, every sampled flag is false, so sendEvent sends nothing.
 */
package com.norratia.android;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import android.provider.Settings;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class NorratiaAnalytics {

    /**
     * Selects which sampling rate and sampled flag sendEvent uses for an event.
     */
    public enum KC_ANALYTICS_TYPE{
        KC_ANALYTICS_RECORDING,
        KC_ANALYTICS_VIEWING,
        KC_ANALYTICS_UI_ACTIONS,
        KC_ANALYTICS_SHARING
    }

    private static NorratiaAnalytics instance;

    /**
     * Hash of the Android ID, or of the getAndroidIdKey string when the ID is null; it is set once
     * in the constructor.
     */
    private int androidIdHash;

    private static boolean initialized = false;

    // Collect data from one in this many devices
    private int recordingSampleRate;
    private int viewingSampleRate;
    private int uiSampleRate;
    private int sharingSampleRate;

    /**
     * Set only by setRates; true when androidIdHash is a multiple of the matching rate.
     */
    private boolean recordingSampled;
    private boolean viewingSampled;
    private boolean uiSampled;
    private boolean sharingSampled;


    /**
     * Running counts for five specific event names; track never clears them, only resetCounts
     * does.
     */
    private int startRecordingCount;
    private int viewPresentedCount;
    private int replayCount;
    private int uploadCount;
    private int videoViewedCount;

    private Calendar lastCalendar;

    NorratiaAnalytics(){
        // The hash comes from the device's Android ID, so the sampling result differs per device.
        String androidId = Settings.Secure.getString(NorratiaSettings.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        androidIdHash = (androidId != null ? androidId : getAndroidIdKey()).hashCode();
        // Defaults: one device in 1000 for recording and viewing, one in 10 for UI actions, and
        // every device for sharing.
        recordingSampleRate = 1000;
        viewingSampleRate = 1000;
        uiSampleRate = 10;
        sharingSampleRate = 1;

        startRecordingCount = 0;
        viewPresentedCount = 0;
        replayCount = 0;
        uploadCount = 0;
        videoViewedCount = 0;

        lastCalendar = Calendar.getInstance(Locale.US);
        lastCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Starting one day back makes the first track call see a different GMT date and upload the
        // counts at once.
        lastCalendar.add(Calendar.DATE, -1);
    }
    /**
     * Passed to the upload task, and also hashed in place of the Android ID when that ID is null.
     */
    static String getAndroidIdKey(){
        return "android_id";
    }

    public void track(String event, JSONObject properties, KC_ANALYTICS_TYPE type){
        synchronized(this){
            // Event names not matched here change no count but still go on to sendEvent.
            if(event.equals("StartRecording")){
                startRecordingCount++;
            }
            else if(event.equals("NorratiaViewPresented")){
                viewPresentedCount++;
            }
            else if(event.equals("ReplayClicked")){
                replayCount++;
            }
            else if(event.equals("UploadSucceeded")){
                uploadCount++;
            }
            else if(event.equals("NorratiaVideoViewed")){
                videoViewedCount++;
            }


            Calendar currentCalendar = Calendar.getInstance(Locale.US);
            currentCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Upload the counts once the (GMT) day has changed.
            if(currentCalendar.get(Calendar.DATE) != lastCalendar.get(Calendar.DATE)){
                lastCalendar = currentCalendar;
                String idName = getAndroidIdKey();

                AnalyticsUploadTask task = new AnalyticsUploadTask(idName, startRecordingCount, viewPresentedCount, replayCount, uploadCount, videoViewedCount);
                task.execute();
            }
            sendEvent(event, properties, type);
        }
    }

    /**
     * Clears the five counts without changing the last upload date and without taking the instance
     * lock.
     */
    public static void resetCounts(){
        NorratiaAnalytics instance = sharedInstance();
        instance.startRecordingCount = 0;
        instance.viewPresentedCount = 0;
        instance.replayCount = 0;
        instance.uploadCount = 0;
        instance.videoViewedCount = 0;
    }

    /**
     * A rate of zero or less keeps the current rate, so the modulo never divides by zero. Example:
     * hash 3000 with rate 1000 gives 3000 % 1000 == 0, so the device is sampled; hash 3001 is not;
     * rate 1 samples every device.
     */
    public static void setRates(int recordingRate, int viewingRate, int uiRate, int sharingRate){
        NorratiaAnalytics instance = sharedInstance();

        if(recordingRate > 0){
            instance.recordingSampleRate = recordingRate;
        }
        instance.recordingSampled = (instance.androidIdHash % instance.recordingSampleRate == 0);

        instance = sharedInstance();
        if(viewingRate > 0){
            instance.viewingSampleRate = viewingRate;
        }
        instance.viewingSampled = (instance.androidIdHash % instance.viewingSampleRate == 0);

        instance = sharedInstance();
        if(uiRate > 0){
            instance.uiSampleRate = uiRate;
        }
        instance.uiSampled = (instance.androidIdHash % instance.uiSampleRate == 0);

        instance = sharedInstance();
        if(sharingRate > 0){
            instance.sharingSampleRate = sharingRate;
        }
        instance.sharingSampled = (instance.androidIdHash % instance.sharingSampleRate == 0);
    }

    /**
     * For a sampled category, adds that category's rate under "Sample Rate", creating the
     * properties object when null and otherwise changing the caller's object, then tracks it
     * through Mixpanel; any exception is caught and ignored.
     */
    private void sendEvent(String event, JSONObject properties, KC_ANALYTICS_TYPE type)
    {
        try {
            switch (type) {
                case KC_ANALYTICS_RECORDING:
                    if (recordingSampled) {
                        if (properties == null) {
                            properties = new JSONObject();
                        }
                        properties.put("Sample Rate", recordingSampleRate);
                        MixpanelAPI.getInstance(NorratiaSettings.getAppContext(), "YOUR_MIXPANEL_TOKEN").track(event, properties);
                    }
                    break;
                case KC_ANALYTICS_VIEWING:
                    if (viewingSampled) {
                        if (properties == null) {
                            properties = new JSONObject();
                        }
                        properties.put("Sample Rate", viewingSampleRate);
                        MixpanelAPI.getInstance(NorratiaSettings.getAppContext(), "YOUR_MIXPANEL_TOKEN").track(event, properties);
                    }
                    break;
                case KC_ANALYTICS_UI_ACTIONS:
                    if (uiSampled) {
                        if (properties == null) {
                            properties = new JSONObject();
                        }
                        properties.put("Sample Rate", uiSampleRate);
                        MixpanelAPI.getInstance(NorratiaSettings.getAppContext(), "YOUR_MIXPANEL_TOKEN").track(event, properties);
                    }
                    break;
                case KC_ANALYTICS_SHARING:
                    if (sharingSampled) {
                        if (properties == null) {
                            properties = new JSONObject();
                        }
                        properties.put("Sample Rate", sharingSampleRate);
                        MixpanelAPI.getInstance(NorratiaSettings.getAppContext(), "YOUR_MIXPANEL_TOKEN").track(event, properties);
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards; the Android ID
     * is read at that first call.
     */
    public static NorratiaAnalytics sharedInstance(){
        if(instance == null){
            instance = new NorratiaAnalytics();
        }

        return instance;
    }
}
