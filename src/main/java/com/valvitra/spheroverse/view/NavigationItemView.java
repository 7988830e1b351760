/*
 * A navigation tab that pairs an icon with a title and switches between two color schemes. The
 * constructor inflates the child views, then applies optional XML attributes through the same
 * public setters callers use later. setDisplayMode is the only method that paints colors, and it
 * also records the mode that isActive reports, so NavigationView can drive the tabs and ask which
 * one is current.
 */
package com.valvitra.spheroverse.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvitra.spheroverse.R;

/**
 * A simple button type view
 */
public class NavigationItemView extends RelativeLayout {

    /**
     * Icon image
     */
    private final ImageView mIconImage;

    /**
     * Text for description
     */
    private final TextView mTitleText;

    /**
     * The active / inactive state of this view
     */
    private Mode mMode = Mode.INACTIVE;

    public NavigationItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this as the root attaches the layout's children directly, so the
        // findViewById calls below must come after it.
        inflate(context, R.layout.navigation_item_view, this);

        mIconImage = (ImageView) findViewById(R.id.icon_image);
        mTitleText = (TextView) findViewById(R.id.title_text);

        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.NavigationItemView);
            if (attributes.hasValue(R.styleable.NavigationItemView_icon)) {
                setIconDrawable(attributes.getDrawable(R.styleable.NavigationItemView_icon));
            }
            if (attributes.hasValue(R.styleable.NavigationItemView_title)) {
                setTitleText(attributes.getString(R.styleable.NavigationItemView_title));
            }
            if (attributes.hasValue(R.styleable.NavigationItemView_mode)) {
                // A mode value of 0 means ACTIVE and any other value means INACTIVE; when the
                // attribute is absent, mMode stays INACTIVE but no colors are applied until
                // setDisplayMode is called.
                final int mode = attributes.getInt(R.styleable.NavigationItemView_mode, 0);
                if (mode == 0) { mMode = Mode.ACTIVE; }
                else { mMode = Mode.INACTIVE; }
                setDisplayMode(mMode);
            }
            // The TypedArray has to be recycled once all reads are done, so every attribute read
            // must stay above this line.
            attributes.recycle();
        }
    }

    public void setTitleText(String text) {
        mTitleText.setText(text);
    }

    public void setIconDrawable(Drawable drawable) {
        mIconImage.setImageDrawable(drawable);
    }

    /**
     * Sets color display mode for this navigation button
     */
    public void setDisplayMode(Mode mode) {
        mMode = mode;
        final Resources resources = getContext().getResources();
        final int color = resources.getColor(mode.getBackgroundColor());
        final int highlightColor = resources.getColor(mode.getForeGroundColor());
        this.setBackgroundColor(color);
        mTitleText.setTextColor(highlightColor);

        // LightingColorFilter multiplies each RGB channel by highlightColor and then adds
        // highlightColor, capped at 255; with a channel value of 0x80, a black pixel becomes 0x80
        // and a white one 0xFF, so the icon takes on the text color.
        final ColorFilter filter = new LightingColorFilter(highlightColor, highlightColor);
        mIconImage.setColorFilter(filter);
    }

    public boolean isActive(){
        return mMode == Mode.ACTIVE;
    }

    public enum Mode {
        /**
         * The two modes swap the same pair of resources: ACTIVE paints a highlight background with
         * background-colored text and icon, and INACTIVE does the reverse.
         */
        ACTIVE(R.color.background, R.color.highlight),
        INACTIVE(R.color.highlight, R.color.background);

        private final int mForeGroundColor;
        private final int mBackgroundColor;

        /**
         * The first argument is the foreground resource and the second the background; both are
         * color resource ids resolved in setDisplayMode.
         */
        Mode(int foreGroundColor, int backgroundColor){
            mForeGroundColor = foreGroundColor;
            mBackgroundColor = backgroundColor;
        }

        public int getBackgroundColor(){
            return mBackgroundColor;
        }
        public int getForeGroundColor(){
            return mForeGroundColor;
        }
    }
}
