package com.norratia.android.core;

/**
 * Mutable long holder, set at construction and open to change afterwards.
 */
final class Timestamp {
    long value;

    Timestamp(long value) {
        this.value = value;
    }
}
