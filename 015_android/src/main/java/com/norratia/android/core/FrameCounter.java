package com.norratia.android.core;

/**
 * A frame count that is tracked only while enabled is set.
 */
final class FrameCounter {
    boolean enabled;
    int count;
}
