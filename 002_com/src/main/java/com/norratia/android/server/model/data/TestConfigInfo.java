package com.norratia.android.server.model.data;

/**
 * Progress counters of a test-config run, stored on disk and sent once as a report: how often
 * initialisation and recording started and completed, the last crash's stack trace, whether
 * compatibility mode is on, and whether the report was sent.
 */
public class TestConfigInfo
{
    /**
     * A new instance starts every counter at 0, stackTrace at null and both flags at false.
     */
    public int initStarted;
    public int initCompleted;
    public int recordingStarted;
    public int recordingCompleted;
    public String stackTrace;
    public boolean compatibilityMode;
    public boolean messageSent;
}
