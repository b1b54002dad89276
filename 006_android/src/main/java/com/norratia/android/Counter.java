package com.norratia.android;

/**
 * Holder for a mutable integer count.
 */
final class Counter {
    int count;
}
