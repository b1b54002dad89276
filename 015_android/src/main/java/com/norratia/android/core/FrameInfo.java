/*
 * Plain holder pairing a texture id with a thumbnail bitmap.
 */
package com.norratia.android.core;

import android.graphics.Bitmap;

public final class FrameInfo {
    int textureId;
    Bitmap thumbnail;
}
