package com.valvitra.spheroverse.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valvitra.spheroverse.R;
import com.valvitra.spheroverse.model.SpheroVerseImage;

/**
 * Image view that shows a banner scaled to the banner aspect ratio.
 */
public class BannerView extends ImageView {

    /**
     * Width divided by height for banners: a width of 1080 gives a height of 237.
     */
    public static final float BITMAP_ASPECT_RATIO = 4.5443788F;

    private SpheroVerseImage mSpheroVerseImage;
    private boolean mImageChanged;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpheroVerseImage(SpheroVerseImage spheroVerseImage) {
        mSpheroVerseImage = spheroVerseImage;
        mImageChanged = true;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Images are requested only when the bounds or the image change, not on every layout pass.
        if (changed || mImageChanged) {
            mImageChanged = false;
            // Try to get the size of the View we are managing
            int banner_width = getMeasuredWidth();
            int banner_height = (int) (banner_width / BITMAP_ASPECT_RATIO);

            // Check to make sure there's an image to load
            if ((mSpheroVerseImage != null) && (mSpheroVerseImage.getUrl().length() > 0)) {

                mSpheroVerseImage.setListener(new SpheroVerseImage.BitmapDeliveredListener() {
                    @Override
                    public void onBitmapDelivered(Bitmap imageBitmap) {
                        setImageBitmap(imageBitmap);
                    }
                });
                mSpheroVerseImage.requestImage(banner_width, banner_height);
            } else {
                // Load the generic image from the resources, since no other url supplied.
                Bitmap image_result = BitmapFactory.decodeResource(getResources(), R.drawable.banner_generic);
                Bitmap scaled_result = Bitmap.createScaledBitmap(image_result, banner_width, banner_height, true);
                // createScaledBitmap may return the same bitmap when no scaling is needed;
                // recycling it then would release the bitmap about to be shown.
                if (scaled_result != image_result) {
                    image_result.recycle();
                }
                setImageBitmap(scaled_result);
                invalidate();
            }
        }
    }

}
