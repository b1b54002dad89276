package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Unity's player class, which a game built with Unity carries. The SDK finds its
 * static UnitySendMessage(gameObject, method, message) by reflection when its facade is first
 * loaded and, if present, sends each event to the game's "NorratiaPrefab" object through it. Unity
 * would call that method on the named object in the game's next frame; here each message is kept
 * in the order it arrived.
 *
 * This file is kept off the test class path (the build compiles it to target/unity-classes): only
 * a test that plays a Unity game puts it there, before the SDK is loaded.
 */
public class UnityPlayer {
    private static final List<String[]> messages = new ArrayList<String[]>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (messages) {
            messages.add(new String[] { gameObject, method, message });
        }
    }

    /** The messages sent so far, each as {game object, method, message}. */
    public static List<String[]> messages() {
        synchronized (messages) {
            return new ArrayList<String[]>(messages);
        }
    }
}
