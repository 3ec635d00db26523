/*
 * Callback contract for receiving a bitmap together with a wallpaper flag and an opaque hint
 * object.
 */
package com.evsanor.pressreader.android.view;

import android.graphics.Bitmap;

public interface BitmapTarget {

    public void setImageBitmap(Bitmap bm, boolean wallpaper, Object hint);
}
