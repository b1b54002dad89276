/*
 * Records each thread's current EGL state, the configs chosen and each pbuffer's size and pixels,
 * so EGL14 queries in Robolectric report them back and currentDrawSurface hands the draw surface's
 * pixels to the GLES20 and native stubs.
 */
package com.norratia.android.testing;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's EGL 1.4 (android.opengl.EGL14) where Robolectric's ShadowEGL14 leaves
 * it out: each thread's current display, surface and context (ShadowEGL14 answers null, or a new
 * fake context), the configs eglChooseConfig picked with their attributes, and pbuffer surfaces
 * with their size and pixels (ShadowEGL14's eglQuerySurface writes nothing). A surface's pixels
 * are the app's default framebuffer while it is current; the GLES20 and native stand-ins draw
 * into them. The rest stays ShadowEGL14's.
 */
@Implements(EGL14.class)
public class ShadowDeviceEGL14 extends ShadowEGL14 {
    /** A surface: its size, its config and its pixels (ARGB, row 0 at the bottom, as GL keeps them). */
    static final class Surface {
        final int width;
        final int height;
        final int configId;
        final int[] pixels;

        Surface(int width, int height, int configId) {
            this.width = width;
            this.height = height;
            this.configId = configId;
            this.pixels = new int[width * height];
        }
    }

    private static final class Current {
        EGLDisplay display;
        EGLSurface draw;
        EGLSurface read;
        EGLContext context;
    }

    private static final ThreadLocal<Current> current = ThreadLocal.withInitial(Current::new);
    private static final Map<EGLSurface, Surface> surfaces = new IdentityHashMap<>();
    private static final List<EGLConfig> configs = new ArrayList<>();
    private static final Map<EGLConfig, int[]> configAttribs = new IdentityHashMap<>();
    private static long nextHandle = 1000;

    private static synchronized <T> T newHandle(Class<T> type) {
        return ReflectionHelpers.callConstructor(type, ClassParameter.from(long.class, nextHandle++));
    }

    private static int attrib(int[] list, int offset, int name, int fallback) {
        for (int i = offset; list != null && i + 1 < list.length && list[i] != EGL14.EGL_NONE; i += 2) {
            if (list[i] == name) {
                return list[i + 1];
            }
        }
        return fallback;
    }

    @Implementation
    protected static boolean eglChooseConfig(EGLDisplay dpy, int[] attribList, int attribListOffset,
            EGLConfig[] configsOut, int configsOffset, int configSize, int[] numConfig, int numConfigOffset) {
        // Each call makes a new config and reports exactly one, ignoring the requested attributes,
        // even when configsOut is null; real EGL picks from a fixed set and reports how many
        // match.
        EGLConfig config = newHandle(EGLConfig.class);
        synchronized (configs) {
            configs.add(config);
            configAttribs.put(config, attribList == null ? new int[] {EGL14.EGL_NONE}
                    : java.util.Arrays.copyOfRange(attribList, attribListOffset, attribList.length));
        }
        if (configsOut != null && configSize > 0) {
            configsOut[configsOffset] = config;
        }
        numConfig[numConfigOffset] = 1;
        return true;
    }

    @Implementation
    protected static boolean eglGetConfigs(EGLDisplay dpy, EGLConfig[] configsOut, int configsOffset,
            int configSize, int[] numConfig, int numConfigOffset) {
        synchronized (configs) {
            int n = Math.min(configs.size(), configSize);
            for (int i = 0; i < n; i++) {
                configsOut[configsOffset + i] = configs.get(i);
            }
            numConfig[numConfigOffset] = n;
        }
        return true;
    }

    /** A config's id is its place in the list from 1; the sizes are those it was chosen with. */
    @Implementation
    protected static boolean eglGetConfigAttrib(EGLDisplay dpy, EGLConfig config, int attribute,
            int[] value, int offset) {
        synchronized (configs) {
            int[] attribs = configAttribs.get(config);
            if (attribs == null) {
                return false;
            }
            // Answers with the value requested when the config was chosen, or 0 if none was given,
            // whereas real EGL reports the config's actual value.
            value[offset] = attribute == EGL14.EGL_CONFIG_ID ? configs.indexOf(config) + 1
                    : attrib(attribs, 0, attribute, 0);
        }
        return true;
    }

    @Implementation
    protected static EGLContext eglCreateContext(EGLDisplay dpy, EGLConfig config, EGLContext shareContext,
            int[] attribList, int offset) {
        return newHandle(EGLContext.class);
    }

    @Implementation
    protected static EGLSurface eglCreatePbufferSurface(EGLDisplay dpy, EGLConfig config, int[] attribList,
            int offset) {
        EGLSurface surface = newHandle(EGLSurface.class);
        int configId;
        synchronized (configs) {
            configId = configs.indexOf(config) + 1;
        }
        synchronized (surfaces) {
            surfaces.put(surface, new Surface(attrib(attribList, offset, EGL14.EGL_WIDTH, 0),
                    attrib(attribList, offset, EGL14.EGL_HEIGHT, 0), configId));
        }
        return surface;
    }

    @Implementation
    protected static boolean eglMakeCurrent(EGLDisplay dpy, EGLSurface draw, EGLSurface read, EGLContext context) {
        // Always succeeds without checking the display, surfaces or context, unlike real EGL,
        // which returns false with an error for invalid handles.
        Current c = current.get();
        c.display = dpy;
        c.draw = draw;
        c.read = read;
        c.context = context;
        return true;
    }

    @Implementation
    protected static EGLContext eglGetCurrentContext() {
        EGLContext context = current.get().context;
        return context != null ? context : ShadowEGL14.eglGetCurrentContext();
    }

    @Implementation
    protected static EGLDisplay eglGetCurrentDisplay() {
        return current.get().display;
    }

    @Implementation
    protected static EGLSurface eglGetCurrentSurface(int readdraw) {
        return readdraw == EGL14.EGL_READ ? current.get().read : current.get().draw;
    }

    @Implementation
    protected static boolean eglQuerySurface(EGLDisplay dpy, EGLSurface surface, int attribute, int[] value,
            int offset) {
        Surface s = surface(surface);
        if (s == null) {
            return false;
        }
        if (attribute == EGL14.EGL_WIDTH) {
            value[offset] = s.width;
        } else if (attribute == EGL14.EGL_HEIGHT) {
            value[offset] = s.height;
        } else if (attribute == EGL14.EGL_CONFIG_ID) {
            value[offset] = s.configId;
        } else {
            return false;
        }
        return true;
    }

    static Surface surface(EGLSurface surface) {
        synchronized (surfaces) {
            return surface == null ? null : surfaces.get(surface);
        }
    }

    /** The surface the calling thread draws to, or null when it has none current. */
    static Surface currentDrawSurface() {
        return surface(current.get().draw);
    }
}
