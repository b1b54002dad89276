/*
 * Lists the four recorder states; no behavior is attached here.
 */
package com.norratia.android;

enum RecorderState {
    IDLE,
    RECORDING,
    PAUSED,
    VIEW_UP
}
