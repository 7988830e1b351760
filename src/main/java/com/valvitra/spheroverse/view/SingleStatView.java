/*
 * Shows one statistic as an icon, a label and a number. Icon and label come from optional XML
 * attributes, and the number is set from the value attribute or later through setValue.
 */
package com.valvitra.spheroverse.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvitra.spheroverse.R;

/**
 * Handles display of a Single stat
 */
public class SingleStatView extends FrameLayout {

    /**
     * The image for this stat
     */
    private final ImageView mIconImage;

    /**
     * The textview for label
     */
    private final TextView mLabelText;

    /**
     * The text view for value
     */
    private final TextView mValueText;

    public SingleStatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation must come before the lookups below, which find children of the inflated
        // layout.
        inflate(context, R.layout.single_stat_view, this);

        mIconImage = (ImageView) findViewById(R.id.icon_image);
        mLabelText = (TextView) findViewById(R.id.label_text);
        mValueText = (TextView) findViewById(R.id.value_text);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SingleStatView);
            if (a.hasValue(R.styleable.SingleStatView_icon)) {
                setIconDrawable(a.getDrawable(R.styleable.SingleStatView_icon));
            }
            if (a.hasValue(R.styleable.SingleStatView_label)) {
                setLabelText(a.getString(R.styleable.SingleStatView_label));
            }
            // Unlike the icon and label, the value is always written when attributes are present,
            // falling back to 0, so the value text reads 0 until setValue is called.
            setValue(a.getInt(R.styleable.SingleStatView_value, 0));
            a.recycle();
        }
    }

    public void setIconDrawable(Drawable iconDrawable) {
        mIconImage.setImageDrawable(iconDrawable);
    }

    public void setLabelText(String label) {
        mLabelText.setText(label);
    }

    public void setValue(int value) {
        // Plain decimal text with no grouping: 1234 shows as 1234 and -5 as -5.
        final String valueText = String.valueOf(value);
        mValueText.setText(valueText);
    }
}
