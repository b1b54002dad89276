package com.norratia.android.core;

/**
 * Carries a flag together with a ClipEncoder reference.
 */
final class FlaggedRef {
    boolean flag;
    ClipEncoder ref;
}
