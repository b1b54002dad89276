package com.norratia.android.server.model.sdk;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One developer metadata entry of a video, sent with the reserve call. Type 2 carries a
 * comma-separated list of values; numeric_value is optional.
 */
public class VideoMetadataModel
{
    public int type;
    public String name;
    public List<String> values;
    public Double numeric_value;

    /**
     * Leaves every field at null or 0 for a parser to fill.
     */
    public VideoMetadataModel()
    {
    }

    public VideoMetadataModel(int type, String name, String value, Double numericValue)
    {
        this.type = type;
        this.name = name;
        // For example "a,b,c" becomes [a, b, c] for type 2; any other type keeps the one value.
        this.values = type == 2 ? new ArrayList<String>(Arrays.asList(value.split(","))) : new ArrayList<String>(Arrays.asList(value));
        this.numeric_value = numericValue;
    }

    /**
     * The entry's JSON, so that a list of entries prints as a JSON array that parses back.
     */
    @Override
    public String toString()
    {
        // A new Gson is made on every call. numeric_value is left out when null, since Gson skips
        // null fields by default.
        return new Gson().toJson(this);
    }
}
