/*
 * Mutable box for one long timestamp, which code holding the reference can read and replace.
 */
package com.norratia.android;

final class TimestampHolder {
  long timestamp;

  TimestampHolder(long initialTimestamp) {
    timestamp = initialTimestamp;
  }
}
