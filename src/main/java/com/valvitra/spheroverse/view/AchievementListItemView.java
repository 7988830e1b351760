package com.valvitra.spheroverse.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvitra.spheroverse.R;

/**
 * List item view that displays the data about an achievement.
 */
public class AchievementListItemView extends RelativeLayout {
    private final ImageView mTrophyImage;
    private final TextView mNameText;
    private final TextView mDescriptionText;
    private final TextView mValueText;
    private final TextView mPercentText;
    private final CircularProgressView mProgressView;
    private final RelativeLayout mNameLayout;
    private final RelativeLayout mValueLayout;

    public AchievementListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated into this view, so the lookups below find its children; the
        // fields are final and must all be set here.
        inflate(context, R.layout.achievement_list_item_view, this);
        mTrophyImage = (ImageView) findViewById(R.id.trophy_image);
        mNameText = (TextView) findViewById(R.id.achievement_name);
        mDescriptionText = (TextView) findViewById(R.id.achievement_description);
        mValueText = (TextView) findViewById(R.id.point_value);
        mPercentText = (TextView) findViewById(R.id.progress_percentage);
        mProgressView = (CircularProgressView) findViewById(R.id.progress_ring);
        mValueLayout = (RelativeLayout) findViewById(R.id.value_place);
        mNameLayout = (RelativeLayout) findViewById(R.id.name_layout);
    }

    /**
     * Sets the achievement name
     * @param name The achievement name
     */
    public void setAchievementName(String name) {
        mNameText.setText(name);

        // Trigger the marquee on the text
        mNameText.setSelected(true);
    }

    /**
     * Sets the achievement description text
     * @param description the description of the achievement
     */
    public void setAchievementDescription(String description) {
        mDescriptionText.setText(description);
    }

    /**
     * Sets the achievement point value
     * @param points the achievement point value
     */
    public void setAchievementPointValue(int points) {
        mValueText.setText(Integer.toString(points));
    }

    /**
     * Sets the progress value
     * The progress is displayed as a trophy if complete or as a progress ring if incomplete.
     * @param progress The progress to display. A value of 1 or more counts as complete.
     */
    public void setAchievementProgress(double progress) {
        // A progress of 1 or more counts as complete, the same threshold used when counting earned
        // achievements per app.
        if (progress >= 1) {
            mTrophyImage.setVisibility(VISIBLE);
            mProgressView.setVisibility(INVISIBLE);
            mPercentText.setVisibility(INVISIBLE);
            // A zero-duration animation with fill-after holds its end alpha, so a completed
            // achievement shows its name and value at full opacity.
            AlphaAnimation nameAlpha = new AlphaAnimation(0.5f, 1.0f);
            nameAlpha.setDuration(0);
            nameAlpha.setFillAfter(true);
            mNameLayout.setAnimation(nameAlpha);
            nameAlpha.startNow();

            AlphaAnimation valueAlpha = new AlphaAnimation(0.5f, 1.0f);
            valueAlpha.setDuration(0);
            valueAlpha.setFillAfter(true);
            mValueLayout.startAnimation(valueAlpha);
        } else {
            mTrophyImage.setVisibility(INVISIBLE);
            mProgressView.setVisibility(VISIBLE);
            // The ring takes the raw progress fraction, while the label shows it as a whole
            // percentage.
            mProgressView.setProgress((float) progress);
            mPercentText.setVisibility(VISIBLE);
            // Rounded to the nearest percent, e.g. 0.456 gives 46, and held at 99 so an
            // incomplete item never shows 100%.
            long progressPercent = Math.min(Math.round(progress * 100), 99);
            mPercentText.setText(Long.toString(progressPercent) + "%");
            // Incomplete achievements have their name and value held at half opacity.
            AlphaAnimation nameAlpha = new AlphaAnimation(1.0f, 0.5f);
            nameAlpha.setDuration(0);
            nameAlpha.setFillAfter(true);
            mNameLayout.startAnimation(nameAlpha);

            AlphaAnimation valueAlpha = new AlphaAnimation(1.0f, 0.5f);
            valueAlpha.setDuration(0);
            valueAlpha.setFillAfter(true);
            mValueLayout.startAnimation(valueAlpha);
        }

    }
}
