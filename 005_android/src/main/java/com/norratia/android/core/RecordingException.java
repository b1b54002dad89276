/*
 * A checked exception that carries only a message string.
 */
package com.norratia.android.core;

public final class RecordingException extends Exception {
	public RecordingException(String message) {
		super(message);
	}
}
