/*
 * Shows the news list screen: a ListView backed by an inner adapter that copies the items it is
 * given and binds each row to a NewsItemView. Data arrives through setSpheroVerseData, while
 * setNavigationView and setTitleBarView set up the shared navigation and title bars for this
 * screen. Row taps are turned back into NewsItem objects by position and passed to the listener,
 * if one is set.
 */
package com.valvitra.spheroverse.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.valvitra.spheroverse.R;
import com.valvitra.spheroverse.controller.SpheroVerseNavigationController;
import com.valvitra.spheroverse.model.NewsItem;
import com.valvitra.spheroverse.model.SpheroVerseData;

import java.util.ArrayList;
import java.util.List;

/**
 * The controller methods are how outside code hands this screen its data and the shared bars; this
 * view only updates the bars and keeps no reference to them.
 */
public class NewsView extends FrameLayout implements SpheroVerseNavigationController {

    public interface OnNewsItemClickListener {
        void onNewsItemClicked(NewsItem newsItem);
    }

    /**
     * The adapter / dataset for the ListView
     */
    private final NewsItemListAdapter mNewsItemListAdapter = new NewsItemListAdapter();

    /**
     * Displays the NewsItems in a list
     */
    private final ListView mNewsItemListView;

    /**
     * Fired when news items are tapped
     */
    private OnNewsItemClickListener mOnNewsItemClickListener;

    public NewsView(Context context) {
        super(context);
        inflate(context, R.layout.news_fragment, this);

        mNewsItemListView = (ListView) findViewById(R.id.list_view);
        mNewsItemListView.setAdapter(mNewsItemListAdapter);

        mNewsItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (mOnNewsItemClickListener != null) {
                    // The position maps straight to the adapter's list index, so this reads
                    // whatever items the last setNewsItems call stored.
                    final NewsItem newsItem = mNewsItemListAdapter.getItem(position);
                    mOnNewsItemClickListener.onNewsItemClicked(newsItem);
                }
            }
        });
    }

    @Override
    public void setSpheroVerseData(SpheroVerseData spheroVerseData) {
        mNewsItemListAdapter.setNewsItems(spheroVerseData.getNewsItems());
    }

    @Override
    public void setNavigationView(NavigationView navigationView) {
        // Marks the news tab active, which also clears the apps tab.
        navigationView.setNewsActive();
    }

    @Override
    public void setTitleBarView(TitleBarView titleBarView) {
        titleBarView.setIconDrawable(titleBarView.getContext().getResources().getDrawable(R.drawable.news_header_icon));
        titleBarView.setTitleText(titleBarView.getContext().getString(R.string.news));
    }

    public void setOnNewsItemClickListener(OnNewsItemClickListener onNewsItemClickListener) {
        mOnNewsItemClickListener = onNewsItemClickListener;
    }

    public class NewsItemListAdapter extends BaseAdapter {
        /**
         * The list of news items
         */
        private final List<NewsItem> mNewsItems = new ArrayList<NewsItem>();

        @Override
        public int getCount() {
            return mNewsItems.size();
        }

        @Override
        public NewsItem getItem(int position) {
            return mNewsItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids only stay meaningful until the list is
            // replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final NewsItem item = getItem(position);

            // A recycled row is rebound to the new item instead of being rebuilt; setNewsItem
            // replaces its texts and icon.
            if (convertView == null) {
                convertView = new NewsItemView(getContext());
            }
            NewsItemView newsItemView = (NewsItemView) convertView;
            newsItemView.setNewsItem(item);
            return convertView;
        }

        public void setNewsItems(List<NewsItem> newsItems) {
            // The adapter keeps its own copy: a null list leaves it empty, and later changes to
            // the caller's list do not show until this is called again; notifyDataSetChanged makes
            // the ListView redraw its rows.
            mNewsItems.clear();
            if (newsItems != null) {
                mNewsItems.addAll(newsItems);
            }
            notifyDataSetChanged();
        }
    }
}
