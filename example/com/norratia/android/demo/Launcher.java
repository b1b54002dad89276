package com.norratia.android.demo;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the example game: Robolectric has no bootstrap outside JUnit, so the session runs
 * through JUnitCore.
 */
public class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(DemoSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
