package com.norratia.android.server.model;

import com.a.a.a.KC_b;

/**
 * Wrapper for the server reply: a status plus the builder payload, either of which stays null when
 * its key is absent.
 */
public class DeviceInfoBuilderResponse {
   @KC_b(a = "status")
   public Status status = null;
   @KC_b(a = "response")
   public DeviceInfoBuilder response = null;
}
