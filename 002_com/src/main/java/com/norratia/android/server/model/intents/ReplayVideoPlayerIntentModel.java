package com.norratia.android.server.model.intents;

/**
 * What the replay screen plays: the local video and, when recorded, the voice track.
 */
public class ReplayVideoPlayerIntentModel
{
    /**
     * There is no constructor; fields stay null until they are set.
     */
    public String video_uri;
    public String voice_uri;
}
