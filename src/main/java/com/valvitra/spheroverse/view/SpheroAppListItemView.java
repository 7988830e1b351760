package com.valvitra.spheroverse.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvitra.spheroverse.R;
import com.valvitra.spheroverse.model.SpheroApp;
import com.valvitra.spheroverse.model.SpheroVerseImage;

/**
 * To be used as a list item for displaying a SpheroApp object
 */
public class SpheroAppListItemView extends RelativeLayout {

    private final ImageView mIconImage;

    private final TextView mAppNameText;

    private final TextView mActionText;

    private SpheroApp mApp;

    public SpheroAppListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.sphero_app_list_item_view, this);

        mIconImage = (ImageView) findViewById(R.id.icon_image);
        mAppNameText = (TextView) findViewById(R.id.app_name_text);
        mActionText = (TextView) findViewById(R.id.action_type_text);
    }

    public void setIconImageBitmap(Bitmap bm) {
        final BitmapDrawable drawable = new BitmapDrawable(bm);
        mIconImage.setImageDrawable(drawable);
    }

    public void setAppName(String name) {
        mAppNameText.setText(name);
    }

    public void setActionText(String actionText) {
        mActionText.setText(actionText);
    }

    public void setSpheroApp(SpheroApp app) {
        mApp = app;
        // The placeholder is reset before the icon is requested, so a recycled row does not keep
        // the previous app's icon.
        mIconImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.blue_outlined_rounded_rectangle));
        mIconImage.invalidate();

        //If we can, we will use this state to describe the item
        // to the user.
        if (app.isInstalled()) {
            setActionText(getContext().getString(R.string.installed));
        }
        // If we can't show installed, we will let the user
        // know they have the option to learn more about this
        // item.
        else {
            setActionText(getContext().getString(R.string.more_info));
        }

        setAppName(app.getName());
        //Set icon bitmap
        if (mApp.getIcon() != null && !mApp.getIcon().isImageRequestInProgress()) {
            // A request is made only when the icon exists and no request is pending. If one is
            // pending, this view registers no listener and keeps the placeholder.
            final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mIconImage.getLayoutParams();
            // The layout width is already in pixels.
            final int size = lp.width;
            final SpheroVerseImage imageData = mApp.getIcon();
            final SpheroVerseImage.BitmapDeliveredListener listener = new SpheroVerseImage.BitmapDeliveredListener() {
                @Override
                public void onBitmapDelivered(Bitmap imageBitmap) {
                    // A row rebound to another app since the request keeps that app's icon.
                    if (mApp.getIcon() == imageData) {
                        setIconImageBitmap(imageBitmap);
                    }
                }
            };
            imageData.setListener(listener);
            // A square request, with width equal to height.
            imageData.requestImage(size, size);
        }
    }
}
