/*
 * Flag and lock object that codec inputs set and then wait on until notified.
 */
package com.norratia.android;

final class SyncSignal {
	boolean signaled;
}
