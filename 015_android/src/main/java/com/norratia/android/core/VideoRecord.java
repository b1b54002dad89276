/*
 * Describes one recorded video: its id and directory, its upload and readiness flags, and JSON
 * metadata built through addMetric. Each metric becomes an entry holding a values array and an
 * optional numericValue.
 */
package com.norratia.android.core;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoRecord {
    public String directory;
    public String thumbnailPath;
    public String title;
    public String videoId;
    public boolean uploading = false;
    public boolean failed = false;
    /**
     * volatile, so a ready flag set by the recorder's close is seen by other threads without
     * locking.
     */
    public volatile boolean ready;
    public double duration;
    public JSONObject metadata;

    public VideoRecord(String videoId, String directory) {
        this.videoId = videoId;
        this.directory = directory;
        this.metadata = new JSONObject();
    }

    public final void addMetric(int type, String name, String value) throws JSONException {
        addMetric(type, name, value, null);
    }

    public final void addMetric(int type, String name, String value, Double numericValue) throws JSONException {
        JSONArray values = new JSONArray();
        // Type 2 carries a comma-separated list of values.
        switch (type) {
            case 2:
                // For example, type 2 with value "a,b" stores values ["a","b"]; other types store
                // the whole string as a single element.
                String[] tok = value.split(",");
                for (String t : tok) {
                    values.put(t);
                }
                break;
            default:
                values.put(value);
                break;
        }
        JSONObject entry = new JSONObject();
        if (numericValue != null) {
            entry.put("numericValue", numericValue.doubleValue());
        }
        entry.put("values", values);
        // Types 0 and 1 are stored under fixed keys, all others under their own name.
        switch (type) {
            case 0:
                this.metadata.put("Level", entry);
                return;
            case 1:
                this.metadata.put("Score", entry);
                return;
            default:
                this.metadata.put(name, entry);
                return;
        }
    }

    public final String getVoicePath() {
        // The path is derived from directory, so hasVoice only reports whether that file exists at
        // the time of the call.
        return this.directory + "/voice.wav";
    }

    public final boolean hasVoice() {
        return new File(getVoicePath()).exists();
    }
}
