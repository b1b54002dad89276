/*
 * Mutable holder for one boolean, which starts false by default.
 */
package com.norratia.android.core;

final class Flag {
    boolean enabled;
}
