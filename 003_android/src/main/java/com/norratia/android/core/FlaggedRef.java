package com.norratia.android.core;

/**
 * Carries a flag together with a Recorder reference.
 */
final class FlaggedRef {
    boolean flag;
    Recorder ref;
}
