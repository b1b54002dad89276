package com.norratia.android.server.model;

import com.a.a.a.KC_b;

/**
 * -1 and null mark a status whose fields were not in the payload.
 */
public class Status {
   @KC_b(a = "status_code")
   int statusCode = -1;
   @KC_b(a = "status_reason")
   String statusReason = null;
}
