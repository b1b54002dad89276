/*
 * Groups a status listener, its MuxerConfig owner and an enabled flag; all start null or false.
 */
package com.norratia.android.core;

import com.norratia.android.VideoStatusListenerBase;

final class ListenerState {
    VideoStatusListenerBase statusListener;
    MuxerConfig owner;
    boolean enabled;
}
