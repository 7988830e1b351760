package com.valvitra.spheroverse.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valvitra.spheroverse.model.SpheroVerseImage;

/**
 * Image view that shows an icon, requested at the view's own size.
 */
public class IconView extends ImageView {

    private SpheroVerseImage mSpheroVerseImage;
    private boolean mImageChanged;

    public IconView(Context context, AttributeSet attrs) {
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
        // As in BannerView, the image is requested only when the bounds or the image change.
        if ((changed || mImageChanged) && (mSpheroVerseImage != null)) {
            mImageChanged = false;
            mSpheroVerseImage.setListener(new SpheroVerseImage.BitmapDeliveredListener() {
                @Override
                public void onBitmapDelivered(Bitmap imageBitmap) {
                    setImageBitmap(imageBitmap);
                }
            });
            mSpheroVerseImage.requestImage(getMeasuredWidth(), getMeasuredHeight());
        }
    }
}
