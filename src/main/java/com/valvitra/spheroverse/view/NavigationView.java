/*
 * Hosts the apps and news navigation tabs, forwards taps to listeners the caller sets, and keeps
 * the tabs' active coloring in step. Tap handlers read each tab's isActive state, which
 * setAppsActive and setNewsActive change, so a tap on the tab already marked active is ignored.
 */
package com.valvitra.spheroverse.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.valvitra.spheroverse.R;

/**
 * Handles the display of the navigation buttons
 */
public class NavigationView extends FrameLayout {

    /**
     * Navigates to the apps view
     */
    private final NavigationItemView mAppsNavItemView;

    /**
     * Navigates to the news view
     */
    private final NavigationItemView mNewsNavItemView;

    /**
     * Listener for click on me button
     */
    private OnClickListener mMeClickListener;

    /**
     * Listener for click on apps button
     */
    private OnClickListener mAppsClickListener;

    /**
     * Listener for click on news button
     */
    private OnClickListener mNewsClickListener;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.navigation_view, this);

        // These ids must resolve to NavigationItemView children in the layout, because click
        // handlers are attached to them right away.
        mAppsNavItemView = (NavigationItemView) findViewById(R.id.apps_nav_item);
        mNewsNavItemView = (NavigationItemView) findViewById(R.id.news_nav_item);

        // The wrapper fires the apps listener only when one is set and the apps tab is not already
        // active, so repeated taps on the current tab do nothing.
        mAppsNavItemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fire appropriate listener
                if (mAppsClickListener != null && !mAppsNavItemView.isActive()) {
                    mAppsClickListener.onClick(view);
                }
            }
        });

        mNewsNavItemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fire appropriate listener
                if (mNewsClickListener != null && !mNewsNavItemView.isActive()) {
                    mNewsClickListener.onClick(view);
                }
            }
        });
    }

    public void setMeClickListener(OnClickListener meClickListener) {
        mMeClickListener = meClickListener;
    }

    public void setAppsClickListener(OnClickListener appsClickListener) {
        mAppsClickListener = appsClickListener;
    }

    public void setNewsClickListener(OnClickListener newsClickListener) {
        mNewsClickListener = newsClickListener;
    }

    /**
     * Clearing both tabs first leaves exactly one tab active after the call, whichever was active
     * before.
     */
    public void setAppsActive() {
        deactivateAll();
        mAppsNavItemView.setDisplayMode(NavigationItemView.Mode.ACTIVE);
    }

    public void setNewsActive() {
        deactivateAll();
        mNewsNavItemView.setDisplayMode(NavigationItemView.Mode.ACTIVE);
    }

    /**
     * Resets both tabs to the inactive colors; the set-active methods rely on this running before
     * they activate one tab.
     */
    private void deactivateAll() {
        mAppsNavItemView.setDisplayMode(NavigationItemView.Mode.INACTIVE);
        mNewsNavItemView.setDisplayMode(NavigationItemView.Mode.INACTIVE);
    }
}
