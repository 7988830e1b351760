/*
 * Lets ScreenshotsView hand a bitmap to either screenshot view type.
 */
package com.valvitra.spheroverse.view;

import android.graphics.Bitmap;

public interface ScreenShotShower {
    public void setBitmap(Bitmap bitmap);
}
