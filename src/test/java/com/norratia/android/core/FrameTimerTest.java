package com.norratia.android.core;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The recording clock behind the video timestamps, which the device muxer needs in order. */
public class FrameTimerTest {
    @Test
    public void aFrameTickedDuringThePauseKeepsTheNextTimestampAfterIt() throws Exception {
        FrameTimer timer = new FrameTimer();
        timer.tick();
        timer.pause();
        Thread.sleep(30);
        // the encoder's frame loop checked isPaused just before the pause
        long duringPause = timer.tick();
        timer.resume();
        Thread.sleep(5);
        // Strictly greater, since the device muxer needs timestamps in order; the 5 ms sleep lets
        // the clock move.
        assertTrue(timer.tick() > duringPause);
    }

    @Test
    public void aPauseBeforeTheFirstFrameLeavesItOneFrameLong() throws Exception {
        FrameTimer timer = new FrameTimer();
        timer.pause();
        Thread.sleep(5);
        timer.resume();
        // one frame interval, not the clock's whole reading
        assertTrue(timer.tick() < 1000000000L);
    }
}
