/*
 * Mutable holder for one boolean, read and written directly by callers.
 */
package com.norratia.android.core;

final class ActiveFlag {
	boolean active;
}
