/*
 * Pairs a GL texture id with a Bitmap; a plain holder.
 */
package com.norratia.android.core;

import android.graphics.Bitmap;

public final class TextureBitmap {
  int textureId;
  Bitmap bitmap;
}
