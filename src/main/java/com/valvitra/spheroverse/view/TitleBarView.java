/*
 * Draws the top title bar with an icon, a title, a done button and a logout button. The background
 * color is fixed in the constructor, title and icon come from XML attributes or the setters, and
 * click handling for both buttons is left to listeners the caller attaches.
 */
package com.valvitra.spheroverse.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvitra.spheroverse.R;

/**
 * A view to handle display of the top title bar
 */
public class TitleBarView extends RelativeLayout {

    private final ImageView mIconImage;

    private final TextView mTitleText;

    private final Button mDoneButton;

    private final Button mLogoutButton;

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.titlebar_view, this);
        // The bar's color is set here rather than from attributes, so every instance starts with
        // the same background.
        setBackgroundColor(context.getResources().getColor(R.color.background));

        mIconImage = (ImageView) findViewById(R.id.icon_image);
        mTitleText = (TextView) findViewById(R.id.title_text);
        mDoneButton = (Button) findViewById(R.id.done_button);
        mLogoutButton = (Button) findViewById(R.id.logout_button);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleBarView);
            // The title and the icon are independent, so the reading order does not matter.
            if (a.hasValue(R.styleable.TitleBarView_title)) {
                setTitleText(a.getString(R.styleable.TitleBarView_title));
            }
            if (a.hasValue(R.styleable.TitleBarView_icon)) {
                setIconDrawable(a.getDrawable(R.styleable.TitleBarView_icon));
            }
            a.recycle();
        }
    }

    public void showLogout(boolean show) {
        // Hiding uses INVISIBLE rather than GONE, so the logout button keeps its space and the
        // rest of the bar does not shift.
        if (show){
            mLogoutButton.setVisibility(View.VISIBLE);
        } else {
            mLogoutButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setOnDoneClickedListener(OnClickListener listener) {
        // The listener goes straight onto the button; passing null removes any earlier one.
        mDoneButton.setOnClickListener(listener);
    }

    public void setOnLogoutClickedListener(OnClickListener listener) {
        mLogoutButton.setOnClickListener(listener);
    }



    public void setIconDrawable(Drawable drawable) {
        mIconImage.setImageDrawable(drawable);
    }

    public void setTitleText(String title) {
        mTitleText.setText(title);
    }
}
