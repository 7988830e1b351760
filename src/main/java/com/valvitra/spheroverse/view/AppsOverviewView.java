/*
 * Wraps the featured-apps strip in an inflated layout and forwards both the featured apps and the
 * app click listener to the inner FeaturedAppsView found in that layout.
 */
package com.valvitra.spheroverse.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.valvitra.spheroverse.R;
import com.valvitra.spheroverse.model.SpheroApp;

import java.util.List;

public class AppsOverviewView extends RelativeLayout {
    private final FeaturedAppsView mFeaturedAppsView;
    private AppsView.OnAppClickListener mAppClickListener;

    public AppsOverviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.apps_overview_view, this);
        mFeaturedAppsView = (FeaturedAppsView) findViewById(R.id.featured_apps_view);
    }

    public void setFeaturedApps(List<SpheroApp> apps) {
        mFeaturedAppsView.setFeaturedApps(apps);
    }

    /**
     * Call before setFeaturedApps: rows built earlier keep the listener they were created with.
     */
    public void setAppClickListener(AppsView.OnAppClickListener appClickListener) {
        mAppClickListener = appClickListener;
        mFeaturedAppsView.setAppClickListener(mAppClickListener);
    }
}
