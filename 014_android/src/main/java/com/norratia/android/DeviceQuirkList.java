/*
 * Keeps an ordered list of board or device rules, optionally tied to one SDK level, and finds the
 * first rule that fits the running device. Each add method pushes to the front, so the most
 * recently added rule that fits wins.
 */
package com.norratia.android;

import android.os.Build;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Locale;

public final class DeviceQuirkList
{
  /**
   * Newest rules sit at the head because every add method uses addFirst, and findMatch iterates
   * from the head.
   */
  private Deque<DeviceQuirk> quirks = new LinkedList();

  public final void clear() {
    quirks.clear();
  }

  public final void addDevice(String device)
  {
    quirks.addFirst(new DeviceQuirk("", device, -1, true));
  }

  public final void addExcludedDevice(String device) {
    quirks.addFirst(new DeviceQuirk("", device, -1, false));
  }

  public final void addBoard(String board) {
    quirks.addFirst(new DeviceQuirk(board, "", -1, true));
  }

  public final void addExcludedBoard(String board) {
    quirks.addFirst(new DeviceQuirk(board, "", -1, false));
  }

  public final void addDeviceForSdk(String device, int sdkVersion) {
    quirks.addFirst(new DeviceQuirk("", device, sdkVersion, true));
  }

  public final void addExcludedDeviceForSdk(String device, int sdkVersion) {
    quirks.addFirst(new DeviceQuirk("", device, sdkVersion, false));
  }

  public final void addBoardForSdk(String board, int sdkVersion) {
    quirks.addFirst(new DeviceQuirk(board, "", sdkVersion, true));
  }

  public final void addExcludedBoardForSdk(String board, int sdkVersion) {
    quirks.addFirst(new DeviceQuirk(board, "", sdkVersion, false));
  }

  /**
   * Compares each rule against Build.BOARD (lowercased, like the stored board), Build.DEVICE and
   * SDK_INT, and returns null when none fits. The include flag is not checked here; the caller
   * decides what an excluded match means.
   */
  public final DeviceQuirk findMatch() {
    String board = Build.BOARD.toLowerCase(Locale.ENGLISH);
    String device = Build.DEVICE;
    int sdkVersion = Build.VERSION.SDK_INT;
    for (DeviceQuirk quirk : quirks)
    {
      // A rule fits if either its board or its device equals the current one, and its SDK is
      // negative (the -1 used by non-SDK adds) or equal to SDK_INT.
      if (((board.equals(quirk.board)) || (device.equals(quirk.device))) && (((quirk.sdkVersion < 0) || (sdkVersion == quirk.sdkVersion))))
      {
        return quirk;
      }
    }
    return null;
  }
}
