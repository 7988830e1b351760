/*
 * Stacks an app's screenshots in a vertical column, adding a landscape or portrait view for each
 * bitmap as its image request delivers it. setApp starts every request, and each delivery calls
 * addScreenshotBitmap, so views appear in the order the bitmaps arrive.
 */
package com.valvitra.spheroverse.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.valvitra.spheroverse.model.SpheroApp;
import com.valvitra.spheroverse.model.SpheroVerseImage;

import java.util.List;

/**
 * View to arrange the screenshots vertically
 */
public class ScreenshotsView extends LinearLayout {

    /**
     * Model containing all of the information about this app
     */
    private SpheroApp mApp;

    public ScreenshotsView(Context context) {
        this(context, null);
    }

    public ScreenshotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Requests the screenshots of this app and shows them as they arrive
     *
     * @param app the app whose screenshots we want to view
     */
    public void setApp(SpheroApp app) {
        mApp = app;

        final List<SpheroVerseImage> screenshots = mApp.getScreenshots();
        // A null or empty list starts no requests; views already added by earlier calls are not
        // removed here.
        if (screenshots != null && screenshots.size() > 0) {
            for (SpheroVerseImage screenShot : screenshots) {
                // Each image gets its own listener, which appends the delivered bitmap as a new
                // child.
                screenShot.setListener(new SpheroVerseImage.BitmapDeliveredListener() {
                    @Override
                    public void onBitmapDelivered(Bitmap imageBitmap) {
                        addScreenshotBitmap(imageBitmap);
                    }
                });
                screenShot.requestImage();
            }
        }
    }

    private void addScreenshotBitmap(Bitmap screenBitmap) {
        // A null bitmap adds nothing.
        if (screenBitmap != null) {
            View screenshotView;

            final ScreenShotShower shower;

            // Width over height picks the view type: 1280x720 gives about 1.78 and a landscape
            // view, while 720x1280 gives 0.56 and a square image gives exactly 1, both portrait.
            final float aspectRatio = (float) screenBitmap.getWidth() / (float) screenBitmap.getHeight();
            if (aspectRatio > 1) {
                final LandscapeScreenshotView view = new LandscapeScreenshotView(getContext());
                shower = view;
                screenshotView = view;
            } else {
                final PortraitScreenshotView portraitScreenshotView = new PortraitScreenshotView(getContext());
                shower = portraitScreenshotView;
                screenshotView = portraitScreenshotView;
            }
            shower.setBitmap(screenBitmap);

            // Children are appended at the end, and the vertical orientation set in the
            // constructor places each one below the last.
            addView(screenshotView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
    }
}
