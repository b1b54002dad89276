/*
 * Holds an enabled flag and an int buffer value; no behavior.
 */
package com.norratia.android.core;

final class VertexAttribState {
    boolean enabled;
    int buffer;

    VertexAttribState() {
    }
}
