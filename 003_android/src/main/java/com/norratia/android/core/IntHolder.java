/*
 * Mutable holder for a single int, starting at 0.
 */
package com.norratia.android.core;

final class IntHolder {
    int value;
}
