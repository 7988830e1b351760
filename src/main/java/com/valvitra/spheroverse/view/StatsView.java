/*
 * Shows a Sphero's stats screen: four SingleStatView counters, an editable name and a background
 * image tinted with a display color. Setters push values into the child views. The name field
 * reports a new name only when the keyboard's Done action fires, through a listener that
 * setOnNameChangedListener also hands a context to before any callback.
 */
package com.valvitra.spheroverse.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvitra.spheroverse.R;

/**
 * A view to handle the display of the SpheroStats
 */
public class StatsView extends FrameLayout {

    /**
     * Background image tinted with the display color
     */
    private final ImageView mColorBackgroundImage;

    /**
     * Edit text for name of sphero
     */
    private final EditText mEditText;

    /**
     * The four counters below are SingleStatView children from the inflated layout, each updated
     * through its own setter.
     */
    private final SingleStatView mMetersStatView;

    private final SingleStatView mColorsStatView;

    private final SingleStatView mTricksStatView;

    private final SingleStatView mCollisionsStatView;

    private OnNameChangedListener mOnNameChangedListener;

    public StatsView(Context context) {
        this(context, null);
    }

    public StatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.stats_view, this);

        mMetersStatView = (SingleStatView) findViewById(R.id.meters_stat_view);
        mColorsStatView = (SingleStatView) findViewById(R.id.colors_stat_view);
        mTricksStatView = (SingleStatView) findViewById(R.id.tricks_stat_view);
        mCollisionsStatView = (SingleStatView) findViewById(R.id.collisions_stat_view);

        mEditText = (EditText) findViewById(R.id.name_edit);
        // The keyboard must offer Done, because the editor listener below reacts to that action
        // and nothing else.
        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed; returning false for any other action leaves it
                // to the default handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mOnNameChangedListener != null) {
                        final String name = v.getText().toString();
                        mOnNameChangedListener.onNameChanged(name);
                    }

                    // Focus is cleared and the keyboard hidden even when no listener is set, so
                    // the field closes after every Done.
                    v.clearFocus();

                    final InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        mColorBackgroundImage = (ImageView) findViewById(R.id.sphero_image_background);
    }

    public void setDisplayColor(int color) {
        final Drawable bgDrawable = mColorBackgroundImage.getDrawable();
        // SRC_ATOP paints the color only where the drawable already has pixels, keeping its
        // transparent areas; a later call replaces the earlier filter.
        bgDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        invalidate();
    }

    public void setName(String name) {
        mEditText.setText(name);
    }

    public void setMeters(int meters) {
        mMetersStatView.setValue(meters);
    }

    public void setColors(int colors) {
        mColorsStatView.setValue(colors);
    }

    public void setTricks(int tricks) {
        mTricksStatView.setValue(tricks);
    }

    public void setCollisions(int collisions) {
        mCollisionsStatView.setValue(collisions);
    }

    public void setOnNameChangedListener(OnNameChangedListener onNameChangedListener, Context context) {
        mOnNameChangedListener = onNameChangedListener;
        // The listener must not be null, because its context is set at once; that context is in
        // place before any name change can be reported.
        mOnNameChangedListener.setContext(context);
    }


    public interface OnNameChangedListener {
        /**
         * Fired when the name of sphero is set
         *
         * @param newName the new name to set for sphero
         */
        void onNameChanged(String newName);

        /**
         * Sets the context of the activity this listener is present on
         *
         * @param c the context to use
         */
        void setContext(Context c);
    }

    /**
     * Gets the EditText within this view.
     *
     * @return The EditText view within this view
     */
    public EditText getEditText() {
        // Returns the live field, so outside changes to its text or listeners act on this view
        // directly.
        return mEditText;
    }
}
