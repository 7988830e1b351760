/*
 * Displays one screenshot bitmap in an ImageView from its own layout; ScreenshotsView creates it
 * for images whose width does not exceed their height.
 */
package com.valvitra.spheroverse.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valvitra.spheroverse.R;

public class PortraitScreenshotView extends RelativeLayout implements ScreenShotShower {
    private final ImageView mScreenshotImageView;

    public PortraitScreenshotView(Context context) {
        super(context);
        inflate(context, R.layout.portrait_screenshot_view, this);

        mScreenshotImageView = (ImageView) findViewById(R.id.screen_shot_image);
    }

    /**
     * Each call replaces the bitmap shown before.
     */
    @Override
    public void setBitmap(Bitmap bitmap) {
        mScreenshotImageView.setImageBitmap(bitmap);
    }
}
