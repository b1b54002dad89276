/*
 * Declares the settings every implementation has to supply: app key and base URL, a credential
 * check, size limits and video dimensions chosen by a flag, candidate dimensions for a given size,
 * the current session entry, a pending event queue as a JSON array, and the flags for audio,
 * debug, HD, preview, recording, test mode, upload, Wi-Fi-only and initialization.
 */
package com.norratia.android.capability;


import java.util.List;

import org.json.JSONArray;
import com.norratia.android.server.model.Dimensions;
import com.norratia.android.core.CodecEntry;

public abstract class Settings {
    public abstract List<Dimensions> getDimensionsFor(Dimensions dimensionsModel);

    public abstract String getAppKey();

    public abstract String getBaseUrl();

    public abstract int getMaxHeight(boolean flag, int value);

    public abstract int getMaxWidth(boolean flag, int value);

    public abstract int getMinHeight(boolean flag, int value);

    public abstract int getMinWidth(boolean flag, int value);

    public abstract CodecEntry getSession();

    public abstract JSONArray getEventQueue();

    public abstract int getVideoHeight(boolean flag);

    public abstract int getVideoWidth(boolean flag);

    public abstract boolean isAudioEnabled();

    public abstract boolean isDebugEnabled();

    public abstract boolean isHdEnabled();

    public abstract boolean isInitialized();

    public abstract boolean isPreviewEnabled();

    public abstract boolean isRecordingEnabled();

    public abstract boolean isTestMode();

    public abstract boolean isUploadEnabled();

    public abstract boolean isValidCredentials(String key, String secret, String name);

    public abstract boolean isWifiOnly();
}
