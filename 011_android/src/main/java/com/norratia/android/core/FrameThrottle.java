/*
 * Keeps a timestamp and a reference time, each set under the object lock, and throttle() briefly
 * sleeps the caller depending on how far the timestamp is ahead.
 */
package com.norratia.android.core;

import com.norratia.android.Norratia;

final class FrameThrottle {

    private double timestamp;
    private double referenceTime;

    final synchronized void setTimestamp(final double timestamp) {
        this.timestamp = timestamp;
    }

    final synchronized void setReferenceTime(final double referenceTime) {
        this.referenceTime = referenceTime;
    }

    final synchronized void throttle() {
        // Example: timestamp 1.25 and reference 1.0 give delta 0.25, so a 5 ms sleep. A delta of
        // 0.15 gives 1 ms. A delta of 0.1 or less, negative included, gives no sleep.
        double delta = timestamp - referenceTime;
        try {
            // Sleep longer the further ahead of the reference time we are.
            if (delta > 0.2) {
                Thread.sleep(5);
            } else if (delta > 0.1) {
                Thread.sleep(1);
            }
        } catch (Exception ie) {
            Norratia.Logger.info("Sleep interrupted.");
        }
    }

}
