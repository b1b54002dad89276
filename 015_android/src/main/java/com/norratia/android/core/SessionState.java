/*
 * Pairs an encoding session with a flag marking it finished.
 */
package com.norratia.android.core;

final class SessionState {
    boolean finished;
    MediaEncoder session;
}
