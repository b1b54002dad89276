package com.norratia.android.core;

// Mutable boolean
final class FlagState {
    /**
     * Lets a callee set a flag the caller can read.
     */
    boolean enabled;
}
