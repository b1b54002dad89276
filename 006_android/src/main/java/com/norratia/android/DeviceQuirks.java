/*
 * Decides whether this device may use a codec input surface by matching allow and deny rules
 * against the build's board, device name and SDK level. Each rule is pushed to the front, so the
 * most recently added matching rule decides. With no match, the multi-buffer setting from
 * DeviceSettings is the answer.
 */
package com.norratia.android;

import com.norratia.android.device.DeviceSettings;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Locale;

final class DeviceQuirks {
	private Deque<DeviceRule> rules = new LinkedList<DeviceRule>();

	final void allowDevice(String deviceName) {
		rules.addFirst(new DeviceRule("", deviceName, -1, true));
	}

	final void allowBoard(String boardName) {
		rules.addFirst(new DeviceRule(boardName, "", -1, true));
	}

	final void allowDeviceForSdk(String deviceName, int sdkInt) {
		rules.addFirst(new DeviceRule("", deviceName, sdkInt, true));
	}

	final void denyDeviceForSdk(String deviceName, int sdkInt) {
		rules.addFirst(new DeviceRule("", deviceName, sdkInt, false));
	}

	final void allowBoardForSdk(String boardName, int sdkInt) {
		rules.addFirst(new DeviceRule(boardName, "", sdkInt, true));
	}

	final boolean isInputSurfaceAllowed() {
		// The board is lowercased to match DeviceRule's stored board; the device name is compared
		// exactly.
		final String board = android.os.Build.BOARD.toLowerCase(Locale.ENGLISH);
		final String device = android.os.Build.DEVICE;
		final int sdkInt = android.os.Build.VERSION.SDK_INT;

		for (final DeviceRule rule : rules) {
			// A rule applies if either the board or the device name matches.
			if (!board.equals(rule.board) && !device.equals(rule.device)) {
				continue;
			}
			// A negative SDK matches any level. allowDevice("x") then denyDeviceForSdk("x", 23)
			// gives false on SDK 23 and true on 24.
			if (rule.sdkInt >= 0 && sdkInt != rule.sdkInt) {
				continue;
			}

			return rule.allowed;

		}

		// If no rule applies to this device, default to whether it uses
		// EglSurfaceInput
		// (the buffered path, whose codec inputs are AbstractCodecInput surface inputs)
		final boolean inputHandler = DeviceSettings.getInstance().useMultiBuffer();
		if (inputHandler) {
			return true;
		}

		return false;
	}
}
