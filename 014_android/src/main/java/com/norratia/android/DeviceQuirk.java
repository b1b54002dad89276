package com.norratia.android;

import java.util.Locale;

/**
 * The board is stored lowercased to match findMatch. A negative sdkVersion means any SDK.
 */
final class DeviceQuirk
{
  String board;
  String device;
  int sdkVersion;
  boolean include;

  DeviceQuirk(String board, String device, int sdkVersion, boolean include)
  {
    this.board = board.toLowerCase(Locale.ENGLISH);
    this.device = device;
    this.sdkVersion = sdkVersion;
    this.include = include;
  }
}
