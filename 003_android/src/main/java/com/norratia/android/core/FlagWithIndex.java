/*
 * Mutable holder pairing a boolean flag with an int index.
 */
package com.norratia.android.core;

final class FlagWithIndex {
    boolean flag;
    int index;
}
