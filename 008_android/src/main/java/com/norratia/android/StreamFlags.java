/*
 * Mutable pair of an active flag and a count, with no behavior.
 */
package com.norratia.android;

final class StreamFlags {
    boolean active;
    int count;
}
