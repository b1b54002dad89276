/*
 * Holds a mutable count that starts at zero.
 */
package com.norratia.android;

final class ShareCounter {
	int count;

	ShareCounter()
	{
		this.count = 0;
	}
}
