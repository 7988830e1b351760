/*
 * Draws a faint full ring as a track and, over it, an arc of the same color whose sweep is the
 * clamped progress times 360 degrees, starting at twelve o'clock.
 */
package com.valvitra.spheroverse.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valvitra.spheroverse.R;

/**
 * A ring filled clockwise from the top to the progress fraction (0 to 1).
 */
public class CircularProgressView extends View {

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private float mProgress;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp in pixels, e.g. 12 px at density 3.
        float stroke = 4 * context.getResources().getDisplayMetrics().density;
        int color = context.getResources().getColor(R.color.highlight);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(stroke);
        mTrackPaint.setColor(color);
        // Alpha 64 of 255, about a quarter, makes the track a faint copy of the progress color.
        mTrackPaint.setAlpha(64);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setColor(color);
    }

    public void setProgress(float progress) {
        // Clamped to 0..1 so the sweep stays within one turn; invalidate schedules the redraw.
        mProgress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Strokes are centered on the path, so insetting by half the width keeps the ring inside
        // the view.
        float inset = mProgressPaint.getStrokeWidth() / 2;
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(mBounds, 0, 360, false, mTrackPaint);
        // Canvas angles grow clockwise from three o'clock, so -90 is the top; progress 0.25 sweeps
        // 90 degrees to three o'clock.
        canvas.drawArc(mBounds, -90, 360 * mProgress, false, mProgressPaint);
    }
}
