/*
 * A DeviceQuirks rule; the board is lowercased, and the device name is kept exact.
 */
package com.norratia.android;

import java.util.Locale;

final class DeviceRule {
	String board;
	String device;
	int sdkInt;
	boolean allowed;

	DeviceRule(String board, String device, int sdkInt, boolean allowed) {
		this.board = board.toLowerCase(Locale.ENGLISH);
		this.device = device;
		this.sdkInt = sdkInt;
		this.allowed = allowed;
	}
}
