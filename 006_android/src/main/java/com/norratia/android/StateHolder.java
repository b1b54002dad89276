/*
 * Holds a count and an active flag as plain, mutable package-private fields.
 */
package com.norratia.android;

final class StateHolder {
	int count;
	boolean active;
}
