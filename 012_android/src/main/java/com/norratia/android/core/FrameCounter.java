/*
 * Mutable holder for one int counter, which starts at zero by default.
 */
package com.norratia.android.core;

final class FrameCounter {
    int count;
}
