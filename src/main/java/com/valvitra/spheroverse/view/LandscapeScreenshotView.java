package com.valvitra.spheroverse.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valvitra.spheroverse.R;

/**
 * This class contains the landscape screenshot view.
 * It is essentially an ImageView inside an inflated layout
 */
public class LandscapeScreenshotView extends RelativeLayout implements ScreenShotShower {
    /**
     * Filled from the inflated layout, so inflation must run before the lookup.
     */
    private final ImageView mScreenshotImage;

    public LandscapeScreenshotView(Context context) {
        super(context);
        inflate(context, R.layout.landscape_screenshot_view, this);
        mScreenshotImage = (ImageView) findViewById(R.id.screen_shot_image);

    }

    /**
     * Screenshot bitmaps are shown as given, with no scaling done here.
     */
    @Override
    public void setBitmap(Bitmap bitmap) {
        // Call the bitmap setter for our screenshot image
        mScreenshotImage.setImageBitmap(bitmap);

    }
}
