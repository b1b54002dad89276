/*
 * Holds one rule: a board name, a device name, an SDK version and whether a match allows the
 * device. The constructor lowercases the board name, so a null board name throws.
 */
package com.norratia.android.device;

import java.util.Locale;

final class DeviceRule {
    String boardName;
    String deviceName;
    int sdkVersion;
    boolean allowed;

    DeviceRule(final String _boardName, final String _deviceName,
                       final int _sdkVersion, final boolean _allowed) {
        // convert to lowercase to allow case-insensitive comparison.
        boardName = _boardName.toLowerCase(Locale.ENGLISH);
        deviceName = _deviceName;
        sdkVersion = _sdkVersion;
        allowed = _allowed;
    }
}
