/*
 * Mutable holder for one boolean, false until it is set.
 */
package com.norratia.android.core;

final class ToggleState {
    boolean toggled;
}
