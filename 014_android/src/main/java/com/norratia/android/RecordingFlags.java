/*
 * Holds a single package-visible flag, enabled, defaulting to false.
 */
package com.norratia.android;

final class RecordingFlags
{
  boolean enabled;
}
