/*
 * A mutable boolean that starts false, for sharing a flag.
 */
package com.norratia.android.core;

final class BooleanHolder {
	boolean value = false;
}
