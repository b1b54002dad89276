/*
 * Gson envelope pairing a server Status with a DeviceInfoBuilder payload.
 */
package com.norratia.android.server.model;

import com.google.gson.annotations.SerializedName;

public class DeviceInfoBuilderResponse {
   @SerializedName("status")
   public Status status = null;
   @SerializedName("response")
   public DeviceInfoBuilder response = null;
}
