/*
 * Names four recording states and carries no data or behaviour.
 */
package com.norratia.android;

enum RecordingState {
    IDLE,
    RECORDING,
    PAUSED,
    VIEW_UP,
}
