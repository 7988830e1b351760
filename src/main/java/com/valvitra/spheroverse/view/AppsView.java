/*
 * Shows the user's apps as a scrolling list whose first row is a header of featured-app banners
 * and whose remaining rows are one SpheroAppListItemView per app. setSpheroVerseData pulls both
 * lists from the user, hands them to the inner adapter and then notifies it, while the navigation
 * and title bar hooks mark this screen as the apps section. Taps on ordinary rows and on header
 * banners both end at a listener given through setAppClickListener.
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
import com.valvitra.spheroverse.model.SpheroApp;
import com.valvitra.spheroverse.model.SpheroUser;
import com.valvitra.spheroverse.model.SpheroVerseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AppsView extends FrameLayout implements SpheroVerseNavigationController {
    private final ListView mSpheroAppListView;
    private SpheroAppsAdapter mSpheroAppsAdapter;
    private OnAppClickListener mAppClickListener;

    public AppsView(Context context) {
        super(context);

        inflate(context, R.layout.apps_fragment, this);

        mSpheroAppsAdapter = new SpheroAppsAdapter();

        mSpheroAppListView = (ListView) findViewById(R.id.sphero_apps_list_view);
        mSpheroAppListView.setAdapter(mSpheroAppsAdapter);
    }

    public void setApps(Collection<SpheroApp> apps) {
        mSpheroAppsAdapter.setApps(apps);
    }

    /**
     * Besides storing the featured apps, this installs the row click listener; the listener field
     * is read at click time, so a later setAppClickListener still reaches ordinary rows.
     */
    public void setFeaturedApps(List<SpheroApp> apps) {
        mSpheroAppListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SpheroApp app = mSpheroAppsAdapter.getItem(position);
                // Position 0 is the header and getItem returns null for it, so header taps never
                // reach the listener here.
                if (app != null && mAppClickListener != null) {
                    mAppClickListener.onAppClicked(app);
                }
            }
        });
        mSpheroAppsAdapter.setFeaturedApps(apps);
    }

    @Override
    public void setSpheroVerseData(SpheroVerseData data) {
        SpheroUser user = data.getSpheroUser();
        setApps(user.getApps());
        setFeaturedApps(user.getFeaturedApps());
        // Neither setter notifies the list, so this call is what makes it redraw with the new
        // data.
        mSpheroAppsAdapter.notifyDataSetChanged();
    }

    @Override
    public void setNavigationView(NavigationView navigation_view) {
        navigation_view.setAppsActive();
    }

    @Override
    public void setTitleBarView(TitleBarView title_bar) {
        title_bar.setIconDrawable(title_bar.getContext().getResources().getDrawable(R.drawable.apps_header_icon));
        title_bar.setTitleText(title_bar.getContext().getString(R.string.more_apps));
    }

    /**
     * Position 0 is reserved for the overview header; position n maps to mApps[n - 1].
     */
    public class SpheroAppsAdapter extends BaseAdapter {
        private final List<SpheroApp> mApps = new ArrayList<SpheroApp>();
        private final List<SpheroApp> mFeaturedApps = new ArrayList<SpheroApp>();
        private AppsOverviewView mAppsOverviewView;

        public void setApps(Collection<SpheroApp> apps) {
            // A null collection is ignored and the previous apps stay.
            if (apps != null) {
                mApps.clear();
                mApps.addAll(apps);
            }
        }

        public void setFeaturedApps(List<SpheroApp> apps) {
            if (apps != null) {
                mFeaturedApps.clear();
                mFeaturedApps.addAll(apps);
                // The header is built again with these apps on the next getView.
                mAppsOverviewView = null;
            }
        }

        @Override
        public int getCount() {
            // One extra row for the header, so an empty app list still gives a count of 1.
            return mApps.size() + 1;
        }

        @Override
        public SpheroApp getItem(int i) {
            return i == 0 ? null : mApps.get(i - 1);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result;
            if (position == 0) {
                // The overview is built once for each set of featured apps and reused, so the
                // listener present at that moment is the one it keeps.
                if (mAppsOverviewView == null) {
                    mAppsOverviewView = new AppsOverviewView(getContext(), null);
                    mAppsOverviewView.setAppClickListener(mAppClickListener);
                    // The overview receives this adapter's own list, and FeaturedAppsView removes
                    // entries from it while pairing them into rows, so mFeaturedApps is empty once
                    // the header is built.
                    mAppsOverviewView.setFeaturedApps(mFeaturedApps);
                }
                result = mAppsOverviewView;
            } else {
                SpheroApp app = getItem(position);
                SpheroAppListItemView itemView;
                // A recycled header arrives as an AppsOverviewView and fails this check, so a
                // fresh item view is made instead.
                if (convertView != null && convertView instanceof SpheroAppListItemView) {
                    itemView = (SpheroAppListItemView) convertView;
                    result = itemView;
                } else {
                    itemView = new SpheroAppListItemView(getContext(), null);
                    result = itemView;
                }
                itemView.setSpheroApp(app);
            }

            return result;
        }
    }

    public interface OnAppClickListener {
        void onAppClicked(SpheroApp app);
    }

    /**
     * Must be set before the header is first built for the featured banners to get it, since the
     * overview copies the listener once.
     */
    public void setAppClickListener(OnAppClickListener appClickListener) {
        mAppClickListener = appClickListener;
    }
}
