/*
 * Mutable pair of an int count and an enabled flag, starting 0/false.
 */
package com.norratia.android.core;

final class RecorderState {
    int count;
    boolean enabled;
}
