package com.norratia.android.core;

/**
 * A mutable int holder.
 */
final class Handle {
	/**
	 * Lets a callee return an int through a parameter.
	 */
	int value;
}
