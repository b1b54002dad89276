package com.norratia.android.events;

import java.io.File;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test class as a Unity game: Unity's player (the stand-in the build compiles to
 * target/unity-classes) is put on the class path before Robolectric builds the class loader that
 * loads the SDK, so the facade finds it when it is first loaded. Every other test runs without it.
 */
public class UnityGameRunner extends RobolectricTestRunner {
    static {
        // This runs once, when the runner class loads and before any constructor. The directory is
        // appended, not put in place of the path, so the project's own classes are still found.
        System.setProperty("java.class.path", System.getProperty("java.class.path") + File.pathSeparator
                + new File("target/unity-classes").getAbsolutePath());
    }

    public UnityGameRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
