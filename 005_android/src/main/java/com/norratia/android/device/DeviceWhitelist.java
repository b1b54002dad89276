package com.norratia.android.device;

import android.os.Build;

import java.util.LinkedList;
import java.util.Locale;

/**
 * Holds an ordered list of allow and deny rules. The most recently added rule takes priority.
 */
final class DeviceWhitelist {
    private LinkedList<DeviceRule> rules = new LinkedList<DeviceRule>();

    // Clear rule list
    final void clearRules() {
        rules.clear();
    }

    // Allow/deny a device by name
    final void allowDevice(final String deviceName) {
        // addFirst puts newer rules ahead of older ones, so a later call overrides an earlier one
        // for the same device.
        rules.addFirst(new DeviceRule("", deviceName, -1, true));
    }
    final void denyDevice(final String deviceName) {
        rules.addFirst(new DeviceRule("", deviceName, -1, false));
    }

    // Allow a board by name.
    final void allowBoard(final String boardName) {
        // Board rules leave the device name empty.
        rules.addFirst(new DeviceRule(boardName, "", -1, true));
    }

    // Allow/deny a device by name, only on a certain SDK version
    final void allowDeviceForSdk(final String deviceName, final int sdkVersion) {
        rules.addFirst(new DeviceRule("", deviceName, sdkVersion, true));
    }
    final void denyDeviceForSdk(final String deviceName, final int sdkVersion) {
        rules.addFirst(new DeviceRule("", deviceName, sdkVersion, false));
    }

    // Allow a board by name, only on a certain SDK version
    final void allowBoardForSdk(final String boardName, final int sdkVersion) {
        rules.addFirst(new DeviceRule(boardName, "", sdkVersion, true));
    }

    /**
     * Returns the first rule that matches the board or device and the SDK, or null when none
     * match.
     */
    final DeviceRule findMatchingRule() {
        final String board = Build.BOARD.toLowerCase(Locale.ENGLISH);
        final String device = Build.DEVICE;
        final int sdkVersion = Build.VERSION.SDK_INT;

        for (final DeviceRule rule : rules) {
            // The board is lowercased to match DeviceRule's lowercase boardName, while the device
            // name is compared with exact case.
            final boolean boardMatch = board.equals(rule.boardName);
            final boolean deviceMatch = device.equals(rule.deviceName);
            // A negative sdkVersion in a rule matches every SDK level.
            final boolean sdkVersionMatch = (rule.sdkVersion < 0) || (sdkVersion == rule.sdkVersion);

            if ((boardMatch || deviceMatch) && sdkVersionMatch)
                return rule;
        }

        // No rule matches this device.
        return null;
    }
}
