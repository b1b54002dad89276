/*
 * Holds one recorded clip's metadata and its locations on disk: the video and thumbnail paths both
 * sit in the directory given at construction, and stats collects a JSON object per stat.
 */
package com.norratia.android.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClipRecord {
	public double duration;
	public String clipId;
	private String directory;
	public String title;
	public JSONObject stats;
	public boolean uploaded = false;
	public boolean failed = false;
	public volatile boolean ready;
	ClipRecord(String clipId, String directory) {
		this.clipId = clipId;
		this.directory = directory;
		stats = new JSONObject();
	}
	public final void putStat(int statType, String statKey, String data) throws JSONException {
		this.putStatNumeric(statType, statKey, data, null);
	}
	/**
	 * Stat type 2 splits data on commas, so "a,b" stores ["a","b"]; other types store data as one
	 * value. Types 1 and 0 ignore statKey and overwrite the "Score" and "Level" entries; any other
	 * type is keyed by statKey, replacing an earlier stat with that key.
	 */
	public final void putStatNumeric(int statType, String statKey, String data, Double num) throws JSONException {
		JSONObject jsonStat = new JSONObject();
		
		JSONArray values = new JSONArray();
		switch(statType) {
		case 2:
			String list = data;
			for (String val:list.split(",")) {
				values.put(val);
			}
			break;
		default:
			values.put(data);
		}
		
		// numericValue is present only when num is non-null, which putStat never supplies.
		if (num != null) jsonStat.put("numericValue", num.doubleValue());
		jsonStat.put("values", values);
		
		switch(statType) {
		case 1:
			stats.put("Score", jsonStat);
			break;
		case 0:
			stats.put("Level", jsonStat);
			break;
		default:
			stats.put(statKey, jsonStat);
		}
	}
	public final String getVideoPath() {
		return directory + "/video.mp4";
	}

	public final String getThumbnailPath() {
		return directory + "/thumbnail.jpg";
	}
}
