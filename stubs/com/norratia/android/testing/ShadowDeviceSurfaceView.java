package com.norratia.android.testing;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for the device's window compositor behind a SurfaceView (the video player's surface):
 * once the view is attached to a window its holder has a Surface and the holder's callbacks hear
 * surfaceCreated, as on a device. Robolectric's ShadowSurfaceView gives a holder whose getSurface()
 * is null and never calls back, so a player that waits for its surface never starts.
 */
@Implements(SurfaceView.class)
public class ShadowDeviceSurfaceView extends ShadowSurfaceView {
    private final DeviceSurfaceHolder holder = new DeviceSurfaceHolder();

    /** The holder of a surface that exists while the view is attached. */
    public static class DeviceSurfaceHolder extends FakeSurfaceHolder {
        Surface surface;

        @Override
        public Surface getSurface() {
            return surface;
        }
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        if (holder.surface == null) {
            holder.surface = new Surface(new SurfaceTexture(0));
        }
        // Only surfaceCreated is called; a device follows it with surfaceChanged.
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
