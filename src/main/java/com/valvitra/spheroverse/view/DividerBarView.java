package com.valvitra.spheroverse.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valvitra.spheroverse.R;

/**
 * DividerBarView displays the title for the next section.
 */
public class DividerBarView extends FrameLayout {
    private final TextView mTitleText;

    public DividerBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.divider_bar_view, this);

        mTitleText = (TextView) findViewById(R.id.title_text);

        // Attributes exist only when inflated from XML; built in code, the title stays empty until
        // setTitleText is called.
        if (attrs != null) {
            // check if the attributes are set when inflating, if so, apply them
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DividerBarView);
            if (a.hasValue(R.styleable.DividerBarView_title)) {
                setTitleText(a.getString(R.styleable.DividerBarView_title));
            }
            a.recycle();
        }
    }

    /**
     * Sets the text that will be displayed as the divider title
     * @param title the divider title
     */
    public void setTitleText(String title) {
        mTitleText.setText(title);
    }
}
