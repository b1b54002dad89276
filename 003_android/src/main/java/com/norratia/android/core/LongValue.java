/*
 * Mutable holder for a single long, set at construction and changeable later.
 */
package com.norratia.android.core;

// Mutable long
final class LongValue {
    long value;

    LongValue(long value) {
        this.value = value;
    }
}
