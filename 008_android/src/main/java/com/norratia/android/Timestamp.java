/*
 * Holds one time in nanoseconds; the constructor only stores it.
 */
package com.norratia.android;

final class Timestamp {
    long timeNanos;
    Timestamp(long nanos) { timeNanos = nanos; }
}
