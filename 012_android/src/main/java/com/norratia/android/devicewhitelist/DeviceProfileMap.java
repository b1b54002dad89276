/*
 * Holds the device table, keyed as model@version for one SDK level or model@* for any; a repeated
 * key replaces the earlier entry.
 */
package com.norratia.android.devicewhitelist;

import java.util.HashMap;

final class DeviceProfileMap {
    HashMap<String, FrameFormat> profiles = new HashMap();

    final void putProfile(String model, FrameFormat bean) {
        this.profiles.put(model + "@*", bean);
    }

    final void putProfileForVersion(String model, int version, FrameFormat bean) {
        this.profiles.put(model + "@" + version, bean);
    }
}
