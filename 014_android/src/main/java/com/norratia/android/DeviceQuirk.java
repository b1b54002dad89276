/*
 * Holds one device-matching rule: a board name lowercased with the English locale, a device name,
 * an SDK level and an include flag.
 */
package com.norratia.android;

import java.util.Locale;

public final class DeviceQuirk
{
  public String board;
  public String device;
  public int sdkVersion;
  public boolean include;

  public DeviceQuirk(String board, String device, int sdkVersion, boolean include)
  {
    this.board = board.toLowerCase(Locale.ENGLISH);
    this.device = device;
    this.sdkVersion = sdkVersion;
    this.include = include;
  }
}
