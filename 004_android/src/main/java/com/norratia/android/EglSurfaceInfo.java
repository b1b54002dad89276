package com.norratia.android;

/**
 * Size and context identity of the current EGL draw surface, as OffscreenGlRenderer last saw it.
 * A new record has zero size and a zero context hash; changed is set when the GL resources were
 * rebuilt for it.
 */
final class EglSurfaceInfo {
    int width;
    int height;
    int contextHash;
    boolean changed;
}
