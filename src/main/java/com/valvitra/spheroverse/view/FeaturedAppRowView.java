/*
 * Builds one horizontal row of up to two featured-app banner images, created only for the apps
 * that are present and given equal weight so they split the row width. On each layout that changes
 * its bounds, it sizes every banner to the banner aspect ratio, asks the app's banner image for a
 * bitmap of that size, and wires a tap on the banner to the shared app click listener.
 */
package com.valvitra.spheroverse.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvitra.spheroverse.model.SpheroApp;
import com.valvitra.spheroverse.model.SpheroVerseImage;

public class FeaturedAppRowView extends LinearLayout {
    private final ImageView[] mBanners;
    private final SpheroApp[] mApps = new SpheroApp[2];
    private AppsView.OnAppClickListener mOnAppClickListener;

    public FeaturedAppRowView(Context context, SpheroApp app1, SpheroApp app2) {
        super(context);
        setOrientation(HORIZONTAL);

        final float pixelScale = context.getResources().getDisplayMetrics().density;
        // The gap between banners is one pixel per whole density step, never below 1: density 0.75
        // gives 1, 1.5 gives 1, 2.0 gives 2.
        int padding = (pixelScale < 1) ? 1 : (int) pixelScale;
        mBanners = new ImageView[2];
        mApps[0] = app1;
        mApps[1] = app2;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1f;

        // count tracks the slot, not the number created, so mBanners[i] always belongs to mApps[i]
        // and an absent app leaves a null slot.
        int count = 0;
        for (SpheroApp app : mApps) {
            if (app != null) {
                mBanners[count] = new ImageView(context);
            }
            ++count;
        }

        count = 0;
        for (ImageView banner : mBanners) {
            if (banner != null) {
                // Only the left banner gets right padding, and only when a right banner exists,
                // which forms the gap between them.
                if (count == 0 && mApps[1] != null) {
                    banner.setPadding(0, 0, padding, 0);
                }
                addView(banner, layoutParams);
            }
            ++count;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Banner requests run only when the bounds change, not on every layout pass.
        if (changed) {
            // Get the number of non-null ImageViews
            int count = 0;
            for (ImageView view : mBanners) {
                if (view != null) {
                    ++count;
                }
            }
            assert count > 0;
            int index = 0;
            for (final ImageView view : mBanners) {
                if (view != null) {
                    // r is in pixels already: r 720 with 2 banners gives 360 wide and 79 high.
                    int width = r / count;
                    int height = (int) (width / BannerView.BITMAP_ASPECT_RATIO);
                    final SpheroApp app = mApps[index];
                    SpheroVerseImage image_data = app.getBanner();
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener is read at tap time, so setOnAppClickListener takes
                            // effect even after layout.
                            if (mOnAppClickListener != null) {
                                mOnAppClickListener.onAppClicked(app);
                            }
                        }
                    });
                    // Each delivered bitmap replaces the banner's drawable, so a re-layout that
                    // triggers another request overwrites the earlier image.
                    image_data.setListener(new SpheroVerseImage.BitmapDeliveredListener() {
                        @Override
                        public void onBitmapDelivered(Bitmap imageBitmap) {
                            BitmapDrawable drawable = new BitmapDrawable(imageBitmap);
                            view.setImageDrawable(drawable);
                        }
                    });
                    image_data.requestImage(
                            width,
                            height,
                            SpheroVerseImage.ImageStyle.matchHeight);
                    ++index;
                }
            }
        }
    }

    public void setOnAppClickListener(AppsView.OnAppClickListener onAppClickListener) {
        mOnAppClickListener = onAppClickListener;
    }
}
