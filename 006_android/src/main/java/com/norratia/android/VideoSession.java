/*
 * Plain holder with no logic: the flag starts false and the references start null until they are
 * assigned.
 */
package com.norratia.android;

final class VideoSession {
  boolean enabled;
  VideoStatusListenerBase listener;
  VideoWriter writer;
}
