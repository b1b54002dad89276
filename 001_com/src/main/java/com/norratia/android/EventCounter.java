package com.norratia.android;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts one kind of SDK event in hourly bins. A counter is stored in SharedPreferences and
 * uploaded as the JSON text of toString():
 * {"name":…, "grouping_id":…, "timestamp":…, "bins":[{"bin_start":…, "count":…}, …]}.
 * The grouping id names this run of bins; a counter made fresh after an upload starts a new group,
 * so bins that were already sent are never counted twice.
 */
public final class EventCounter {
    /** Width of one bin, in seconds. */
    private static final long BIN_SECONDS = 3600;

    String name;
    /**
     * A new counter gets a random id here; fromJson replaces it with the stored one when present.
     */
    String groupingId;
    /** Seconds since the epoch: when the counter last changed, or the time of an upload snapshot. */
    long timestamp;
    /**
     * increment compares only with the last bin, so if the clock goes back a later entry can start
     * earlier than the one before it.
     */
    private ArrayList<Bin> bins = new ArrayList<Bin>();

    public EventCounter(String name) {
        this.name = name;
        this.groupingId = UUID.randomUUID().toString();
        this.timestamp = System.currentTimeMillis() / 1000;
    }

    /**
     * Reads a counter from its stored text. Missing fields take their defaults (no bins, a new
     * grouping id); text that is not JSON at all gives an empty counter without a name.
     */
    public static EventCounter fromJson(String json) {
        try {
            return fromJson(new JSONObject(json));
        } catch (JSONException e) {
            Norratia.Logger.warn("NorratiaAnalytics", "Could not read event counter: " + json);
            return new EventCounter("");
        }
    }

    public static EventCounter fromJson(JSONObject json) {
        EventCounter counter = new EventCounter(json.optString("name", ""));
        if (json.has("grouping_id")) {
            // A stored grouping id is kept, so a counter read back from storage stays in its
            // group.
            counter.groupingId = json.optString("grouping_id");
        }
        // Without a stored timestamp the counter keeps its construction time.
        counter.timestamp = json.optLong("timestamp", counter.timestamp);
        JSONArray binArray = json.optJSONArray("bins");
        if (binArray != null) {
            for (int i = 0; i < binArray.length(); i++) {
                JSONObject bin = binArray.optJSONObject(i);
                // Entries that are not objects are skipped; a missing bin_start or count reads as
                // 0.
                if (bin != null) {
                    counter.bins.add(new Bin(bin.optLong("bin_start"), bin.optInt("count")));
                }
            }
        }
        return counter;
    }

    /**
     * Adds one to the bin of the current hour, opening that bin if it is not the newest one.
     */
    public void increment() {
        long now = System.currentTimeMillis() / 1000;
        // Rounds down to the hour: now = 7250 gives 7250 - 50 = 7200.
        long binStart = now - now % BIN_SECONDS;
        Bin last = bins.isEmpty() ? null : bins.get(bins.size() - 1);
        if (last != null && last.start == binStart) {
            last.count++;
        } else {
            bins.add(new Bin(binStart, 1));
        }
        timestamp = now;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("grouping_id", groupingId);
            json.put("timestamp", timestamp);
            JSONArray binArray = new JSONArray();
            for (Bin bin : bins) {
                JSONObject binJson = new JSONObject();
                binJson.put("bin_start", bin.start);
                binJson.put("count", bin.count);
                binArray.put(binJson);
            }
            json.put("bins", binArray);
        } catch (JSONException e) {
            // All keys are constants and all values are strings or integers; if put did throw, the
            // fields added so far are still returned.
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /** Events counted in one hour, starting at start (seconds since the epoch). */
    private static final class Bin {
        long start;
        int count;

        Bin(long start, int count) {
            this.start = start;
            this.count = count;
        }
    }
}
