/*
 * Callback contract for authentication-state and username changes per named service.
 */
package com.norratia.android;

public interface AuthListener {
    public void onAuthChange(String service, boolean enabled);
    public void onUsernameUpdate(String service);
}
