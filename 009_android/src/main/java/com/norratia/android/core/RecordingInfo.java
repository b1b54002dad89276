/*
 * Holds one recording's metadata and builds its file paths from the directory; putValue stores
 * labelled values in a JSON object.
 */
package com.norratia.android.core;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecordingInfo {
    public String directory;
    public boolean enabled = false;
    public volatile boolean finished;
    public String id;
    public String label;
    public double duration;
    public JSONObject values;
    public String thumbnail;

    public RecordingInfo(String id, String directory) {
        this.id = id;
        this.directory = directory;
        this.values = new JSONObject();
    }

    public final void putValue(int type, String label, String value) throws JSONException {
        this.putValue(type, label, value, null);
    }

    /**
     * Each call replaces any earlier entry under the same key. Type 2 splits value on commas, so
     * "a,b" is stored as ["a","b"]; other types store it as a single element. Types 0 and 1 ignore
     * label and use the fixed keys Level and Score, and numericValue is added only when given.
     */
    public final void putValue(int type, String label, String value, Double numericValue) throws JSONException {
        JSONArray values = new JSONArray();
        switch (type) {
            // type 2 holds a comma-separated list of values
            case 2:
                for (String item : value.split(",")) {
                    values.put(item);
                }
                break;
            default:
                values.put(value);
                break;
        }
        JSONObject valueObject = new JSONObject();
        if (numericValue != null) {
            valueObject.put("numericValue", numericValue.doubleValue());
        }
        valueObject.put("values", values);
        switch (type) {
            case 0:
                this.values.put("Level", valueObject);
                return;
            case 1:
                this.values.put("Score", valueObject);
                return;
            default:
                this.values.put(label, valueObject);
                return;
        }
    }

    /**
     * Paths are the directory joined with fixed file names; only hasVoiceFile checks the disk.
     */
    public final String getVideoPath() {
        return this.directory + "/video.mp4";
    }

    public final String getVoicePath() {
        return this.directory + "/voice.wav";
    }

    public final boolean hasVoiceFile() {
        return new File(this.getVoicePath()).exists();
    }

    public final String getThumbnailPath() {
        return this.directory + "/thumbnail.jpg";
    }
}
