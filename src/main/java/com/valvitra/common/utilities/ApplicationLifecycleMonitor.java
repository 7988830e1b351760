package com.valvitra.common.utilities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Tells whether the app is in the background, counting its started activities. The activity that
 * starts the monitoring counts as started.
 */
public class ApplicationLifecycleMonitor implements Application.ActivityLifecycleCallbacks {
    private static ApplicationLifecycleMonitor sInstance;

    private Application mApplication;
    private int mStartedActivities;

    public static synchronized ApplicationLifecycleMonitor getInstance() {
        if (sInstance == null) {
            sInstance = new ApplicationLifecycleMonitor();
        }
        return sInstance;
    }

    /**
     * Starts following the activities of the context's application, once.
     */
    public void monitor(Context context) {
        if (mApplication == null) {
            mApplication = (Application) context.getApplicationContext();
            mApplication.registerActivityLifecycleCallbacks(this);
            mStartedActivities = 1;
        }
    }

    public boolean applicationIsBackground() {
        return mApplication != null && mStartedActivities <= 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
