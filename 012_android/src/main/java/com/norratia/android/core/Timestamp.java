package com.norratia.android.core;

/**
 * Mutable long holder, set at construction and open to change afterwards.
 */
public final class Timestamp {
    public long value;

    public Timestamp(long value) {
        this.value = value;
    }
}
