/*
 * Keeps one process-wide set of listeners and calls onChanged on each of them when notifyListeners
 * runs. AccountSettingsFragment joins in onResume and leaves in onPause.
 */
package com.norratia.android;

import java.util.HashSet;

public final class ListenerRegistry {
    public static interface Listener {
        public void onChanged();
    }
    
    /**
     * Static, so shared by all callers; adding the same listener twice keeps one entry, and
     * notification order is not fixed.
     */
    private static HashSet<Listener> listeners = new HashSet<Listener>();
    
    public static void addListener(Listener listener) {
        listeners.add(listener);
        Norratia.Logger.verbose("Added listener: " + listener);
    }
    
    public static boolean removeListener(Listener listener) {
        Norratia.Logger.verbose("Removing listener: " + listener);
        return listeners.remove(listener);
    }
    
    public static void notifyListeners() {
        for (Listener listener : listeners) {
            Norratia.Logger.verbose("Notifying listener: " + listener);
            listener.onChanged();
        }
    }
}
