package com.norratia.android.core;

import com.norratia.android.VideoStatusListener;

/**
 * Groups a status listener with its owning MuxerConfig and an enabled switch.
 */
final class ListenerState {
    VideoStatusListener statusListener;
    MuxerConfig owner;
    boolean enabled;
}
