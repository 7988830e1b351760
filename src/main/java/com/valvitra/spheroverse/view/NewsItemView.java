package com.valvitra.spheroverse.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvitra.spheroverse.R;
import com.valvitra.spheroverse.model.NewsItem;
import com.valvitra.spheroverse.model.SpheroVerseImage;

/**
 * A view to handle display for NewsItems
 */
public class NewsItemView extends RelativeLayout {

    /**
     * Icon image
     */
    private IconView mIconView;

    /**
     * Text for headline of news item
     */
    private TextView mHeadlineText;

    /**
     * Text for summary of news item
     */
    private TextView mSummaryText;

    /**
     * The NewsItem behind the scenes
     */
    private NewsItem mNewsItem;

    public NewsItemView(Context context) {
        this(context, null);
    }

    public NewsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.news_item_view, this);

        mIconView = (IconView) findViewById(R.id.icon_image);
        mHeadlineText = (TextView) findViewById(R.id.headline_text);
        mSummaryText = (TextView) findViewById(R.id.summary_text);
    }

    /**
     * Sets the news item to show in this view
     *
     * @param newsItem the item to display
     */
    public void setNewsItem(NewsItem newsItem) {
        // newsItem must be non-null, and so must its icon, because both are dereferenced without
        // checks.
        mNewsItem = newsItem;

        mHeadlineText.setText(mNewsItem.getHeadline());
        mSummaryText.setText(mNewsItem.getSummary());
        // A placeholder is shown until the bitmap arrives. This also clears an icon left over when
        // the view is recycled for another item.
        mIconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.blue_outlined_rounded_rectangle));

        // The layout width is already in pixels. lp.width must be a fixed size, because
        // MATCH_PARENT and WRAP_CONTENT are negative constants.
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mIconView.getLayoutParams();
        final int size = lp.width;
        final SpheroVerseImage image = mNewsItem.getIcon();
        image.setListener(new SpheroVerseImage.BitmapDeliveredListener() {
            @Override
            public void onBitmapDelivered(Bitmap imageBitmap) {
                // A view rebound to another item since the request keeps that item's icon.
                if (mNewsItem.getIcon() == image) {
                    mIconView.setImageBitmap(imageBitmap);
                }
            }
        });
        // The same value is requested for width and height, styled to match the height.
        image.requestImage(size, size, SpheroVerseImage.ImageStyle.matchHeight);
    }
}
