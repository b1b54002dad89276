/*
 * Mutable int, starting at -1, that Clock waits on and reads as a texture index.
 */
package com.norratia.android.core;

final class IntHolder {
	int value = -1;
}
