/*
 * Tracks whether the app is in the background by counting activity starts and stops from the first
 * call to monitor onward. One process-wide instance follows one application, and
 * DiscoveryAgent.startDiscovery is what begins the monitoring.
 */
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
    private static ApplicationLifecycleMonitor instance;

    private Application application;
    private int startedActivities;

    public static synchronized ApplicationLifecycleMonitor getInstance() {
        if (instance == null) {
            instance = new ApplicationLifecycleMonitor();
        }
        return instance;
    }

    /**
     * Starts following the activities of the context's application, once.
     */
    public void monitor(Context context) {
        // Later calls, with any context, are ignored.
        if (application == null) {
            application = (Application) context.getApplicationContext();
            application.registerActivityLifecycleCallbacks(this);
            // The calling activity started before the callbacks were registered, so it is counted
            // by hand: if it then opens a second activity the count goes to 2, then to 1 when the
            // first stops, and to 0, background, once the second stops.
            startedActivities = 1;
        }
    }

    public boolean applicationIsBackground() {
        // Before monitoring starts the app is never reported as in the background.
        return application != null && startedActivities <= 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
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
