/*
 * Carries a share's chosen target service names and message from the share click to the upload
 * callbacks.
 */
package com.norratia.android;

import java.util.HashSet;

final class ShareRequest
{
  public HashSet<String> sharedTargets = new HashSet<String>();
  public String message;
}
