/*
 * Stacks featured apps vertically as rows of two banners, taking apps from the front of the given
 * list and giving each row the click listener held at the time it is added.
 */
package com.valvitra.spheroverse.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.valvitra.spheroverse.model.SpheroApp;

import java.util.List;

public class FeaturedAppsView extends LinearLayout {
    private AppsView.OnAppClickListener mAppClickListener;

    public FeaturedAppsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setFeaturedApps(List<SpheroApp> apps) {
        // Consumes the caller's list: 5 apps give rows (a,b) and (c,d), both padded since apps
        // remain, then a single (e); the list ends empty.
        while (apps.size() > 1) {
            addFeaturedAppRowView(apps.remove(0), apps.remove(0), !apps.isEmpty());
        }
        if (apps.size() > 0) {
            addFeaturedAppRowView(apps.remove(0), null, false);
        }
    }

    private void addFeaturedAppRowView(SpheroApp app1, SpheroApp app2, boolean hasMoreRows) {
        FeaturedAppRowView view = new FeaturedAppRowView(getContext(), app1, app2);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        if (hasMoreRows) {
            float scale = getContext().getResources().getDisplayMetrics().density;
            // A bottom gap of one pixel per whole density step, at least 1 pixel, separates this
            // row from the next.
            view.setPadding(0, 0, 0, (scale > 1) ? (int)scale : 1);
        }
        addView(view, layoutParams);
        view.setOnAppClickListener(mAppClickListener);
    }

    public void setAppClickListener(AppsView.OnAppClickListener appClickListener) {
        mAppClickListener = appClickListener;
    }
}
