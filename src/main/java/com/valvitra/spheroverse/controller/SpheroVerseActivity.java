/*
 * Hosts the SpheroVerse screens in one fragment container and drives startup. It sets the web
 * service app id and secret, then takes SpheroVerseData from the intent or loads it on a
 * background task. finishStartup then marks installed apps, tries an auto login with a saved
 * token, shows the apps list and may open one app's details. Navigation callbacks from the
 * fragments and views swap screens through switchToFragment, which tracks the shown fragment in
 * mCurrentFragment. Login results are saved to or cleared from private preferences and announced
 * by broadcast, and a stop that isn't a finish broadcasts a disconnect request.
 */
package com.valvitra.spheroverse.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.valvitra.spheroverse.R;
import com.valvitra.spheroverse.model.NewsItem;
import com.valvitra.spheroverse.model.SpheroApp;
import com.valvitra.spheroverse.model.SpheroVerseConfig;
import com.valvitra.spheroverse.model.SpheroVerseConnectionException;
import com.valvitra.spheroverse.model.SpheroVerseData;
import com.valvitra.spheroverse.model.SpheroVerseWebServiceCall;
import com.valvitra.spheroverse.view.AppsView;
import com.valvitra.spheroverse.view.NewsView;

/**
 * This class is responsible for handling all interaction with the SpheroVerse program and service.
 */
public class SpheroVerseActivity extends FragmentActivity
        implements BaseFragment.OnActionListener, AppsView.OnAppClickListener, NewsView.OnNewsItemClickListener, SpheroVerseData.OnLoggedInListener {

    /**
     * Intent extra keys. onCreate reads the credentials, and finishStartup reads the flags that
     * choose the first screen.
     */
    public static final String EXTRA_APP_ID = "com.valvitra.spheroverse.appid";
    public static final String EXTRA_APP_SECRET = "com.valvitra.spheroverse.appsecret";
    public static final String EXTRA_SHOW_LOGIN = "com.valvitra.spheroverse.login";
    public static final String EXTRA_SHOW_APP = "com.valvitra.spheroverse.showapp";
    public static final String EXTRA_SHOW_APP_NAME = "com.valvitra.spheroverse.showappname";
    public static final String EXTRA_ROBOT_LIST = "com.valvitra.spheroverse.robotlist";

    /**
     * Key for a serialized SpheroVerseData; when it is present, onCreate skips the network load
     * entirely.
     */
    public static final String EXTRA_SPHEROVERSE_DATA = "com.valvitra.spheroverse.data";

    /**
     * PREF_ACCESS_TOKEN holds the last login token in this activity's private preferences. An
     * empty string, which is also the read default, means no saved login.
     */
    public static final String PREF_ACCESS_TOKEN = "com.valvitra.spheroverse.accesstoken";
    public static final String PREF_DATA = "com.valvitra.spheroverse.data";

    /**
     * Broadcast action sent from onStop when the activity stops without finishing.
     */
    public static final String ACTION_DISCONNECT_IMMEDIATELY = "com.valvitra.spheroverse.disconnect";

    /**
     * Broadcast action sent when a login succeeds.
     */
    public static final String ACTION_LOGGED_IN_SUCCESSFULLY = "com.valvitra.spheroverse.loggedin";

    public static final String TAG = "SpheroVerse";

    /**
     * The fragment currently shown.
     */
    private Fragment mCurrentFragment;

    /**
     * Contains all of the SpheroVerse data for the current user and their apps.
     */
    private SpheroVerseData mData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved fragments are not restored: only this activity can give them their content and
        // app, and it builds its screens again below.
        super.onCreate(null);
        setContentView(R.layout.spheroverse_activity);

        Intent i = getIntent();

        /*
         * Default credentials, which the intent extras may override.
         */
        SpheroVerseWebServiceCall.setAppId("YOUR_APP_ID");
        SpheroVerseWebServiceCall.setAppSecret("YOUR_APP_SECRET");
        // An extra replaces the default only when present, so a missing extra keeps the value set
        // just above.
        if (i.hasExtra(EXTRA_APP_ID)) {
            SpheroVerseWebServiceCall.setAppId(i.getStringExtra(EXTRA_APP_ID));
        }
        if (i.hasExtra(EXTRA_APP_SECRET)) {
            SpheroVerseWebServiceCall.setAppSecret(i.getStringExtra(EXTRA_APP_SECRET));
        }

        mData = null;
        if (i.hasExtra(EXTRA_SPHEROVERSE_DATA)) {
            mData = (SpheroVerseData) i.getSerializableExtra(EXTRA_SPHEROVERSE_DATA);
        }

        // mData must be assigned before the task starts, because doInBackground fills this same
        // object rather than returning a new one.
        if (mData == null) {
            mData = new SpheroVerseData();

            /*
             * We don't yet have SpheroVerse data so let's make the web service calls to get it.
             */
            new LoadDataAsyncTask().execute();
        } else {
            /*
             * We already have SpheroVerse data (passed through the intent) so we can finalize app startup
             * now.
             */
            finishStartup();
        }
    }

    /**
     * Runs only once mData holds a user with apps, either from the intent or after
     * LoadDataAsyncTask succeeds. The login listener is set before attemptAutoLogin, so a result
     * from that attempt reaches this activity.
     */
    private void finishStartup() {
        Intent i = getIntent();

        /*
         * Set up listener for when we log in.
         */
        mData.setOnLoggedInListener(this);

        /*
         * Detect which apps are installed
         */
        for (SpheroApp currApp : mData.getSpheroUser().getApps()) {
            // An app counts as installed only when the package manager returns a launch intent for
            // its package name, so an installed package without a launcher entry is marked not
            // installed.
            PackageManager p = getPackageManager();
            Intent myApp = p.getLaunchIntentForPackage(currApp.getPackageName());
            boolean isInstalled = (myApp != null);
            currApp.setInstalled(isInstalled);
        }

        /*
         * Attempt auto login.
         */
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        String accessToken = sp.getString(PREF_ACCESS_TOKEN, "");
        // An empty token, as after logout or on first run, skips auto login.
        if (accessToken.length() > 0) {
            mData.attemptAutoLogin(accessToken);
        }

        if (i.hasExtra(EXTRA_SHOW_LOGIN)) {
            boolean showLogin = i.getBooleanExtra(EXTRA_SHOW_LOGIN, false);
        }

        boolean showApp = false;
        if (i.hasExtra(EXTRA_SHOW_APP)) {
            showApp = i.getBooleanExtra(EXTRA_SHOW_APP, false);
        }

        // Switch to apps view.
        showAppsView();

        // The apps list is shown first, and the details fragment is added on top with a back stack
        // entry, so Back from the details returns to the list. The name match ignores case and
        // takes the first app in the user's app order; no match shows just the list.
        if (showApp) {
            String appName = i.getStringExtra(EXTRA_SHOW_APP_NAME);
            if (appName != null) {
                SpheroApp foundApp = null;
                for (SpheroApp currApp : mData.getSpheroUser().getApps()) {
                    if (currApp.getName().equalsIgnoreCase(appName)) {
                        foundApp = currApp;
                        break;
                    }
                }
                if (foundApp != null) {
                    onAppClicked(foundApp);
                }
            }
        }
    }

    /**
     * The apps list is switched in without a back stack entry.
     */
    private void showAppsView() {
        BaseFragment<AppsView> appsView = getAppsViewBaseFragment();
        switchToFragment(appsView, false);
        System.gc();
    }

    /**
     * Each call builds a new fragment and view, wired to this activity for navigation and app
     * clicks and given the shared mData.
     */
    private BaseFragment<AppsView> getAppsViewBaseFragment() {
        BaseFragment<AppsView> baseFragment = new BaseFragment<AppsView>(new AppsView(this));
        baseFragment.setOnActionListener(this);
        baseFragment.getContentView().setAppClickListener(this);
        baseFragment.setSpheroVerseData(mData);
        return baseFragment;
    }

    /**
     * Shown when loading fails. Yes starts a new LoadDataAsyncTask on the same mData, and cancel
     * finishes the activity.
     */
    private void failStartup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true).setMessage(R.string.failed_to_connect)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new LoadDataAsyncTask().execute();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).show();
    }

    /**
     * Removes the tracked fragment and adds the new one to the root layout in one transaction, so
     * with addToBackStack a Back press reverses both steps. mCurrentFragment is updated at once
     * although the commit runs later, so the next switch removes this fragment.
     */
    private void switchToFragment(Fragment fragment, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        if (mCurrentFragment != null) {
            fragmentTransaction.remove(mCurrentFragment);
        }
        fragmentTransaction.add(R.id.root_layout, fragment);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
        mCurrentFragment = fragment;
    }

    /**
     * Going back pops the last switch, so the fragment shown again becomes the current one.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mCurrentFragment = getSupportFragmentManager().findFragmentById(R.id.root_layout);
    }

    /*
     * BaseFragment OnActionListener methods
     */

    @Override
    public void onMeClicked() {
    }

    @Override
    public void onAppsClicked() {
        showAppsView();
    }

    @Override
    public void onNewsClicked() {
        showNewsFragment();
    }

    /**
     * News is pushed with a back stack entry, so Back returns to the screen shown before it.
     */
    private void showNewsFragment() {
        BaseFragment<NewsView> baseFragment = getNewsViewBaseFragment();
        switchToFragment(baseFragment, true);
    }

    private BaseFragment<NewsView> getNewsViewBaseFragment() {
        BaseFragment<NewsView> baseFragment = new BaseFragment<NewsView>(new NewsView(this));
        baseFragment.setOnActionListener(this);
        baseFragment.getContentView().setOnNewsItemClickListener(this);
        baseFragment.setSpheroVerseData(mData);
        return baseFragment;
    }

    @Override
    public void onDoneClicked() {
        finish();
    }

    /*
     * AppsView.OnAppClickListener methods
     */

    @Override
    public void onAppClicked(SpheroApp app) {
        showAppDetails(app);
    }

    /**
     * Details open with a back stack entry, so Back returns to the screen they were opened from.
     */
    private void showAppDetails(SpheroApp app) {
        AppDetailsFragment appDetails = getAppDetailsFragment(app);
        switchToFragment(appDetails, true);
    }

    /**
     * The details fragment gets this activity as its action listener and the app to show, but not
     * mData.
     */
    private AppDetailsFragment getAppDetailsFragment(SpheroApp app) {
        AppDetailsFragment appDetails = new AppDetailsFragment();
        appDetails.setOnActionListener(this);
        appDetails.setSpheroApp(app);
        return appDetails;
    }

    /*
     * NewsView onNewsItemClickListener
     */

    @Override
    public void onNewsItemClicked(NewsItem item) {
        // A null item, or a null or empty URL, is ignored; otherwise the URL is handed to whatever
        // activity can view it.
        if (item != null) {
            String url = item.getUrl();
            if (url != null && !url.equals("")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        }
    }

    /*
     * Logout handling
     */

    @Override
    public void onLogoutClicked() {
        // Only a logged-in user is logged out. The saved token is overwritten with an empty
        // string, which finishStartup treats as no saved login.
        if (mData != null && isLoggedIn()) {
            mData.logout();

            // delete access token preferences
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();
            e.putString(PREF_ACCESS_TOKEN, "");
            e.commit();
        }
    }

    /*
     * SpheroVerseData.OnLoggedInListener methods
     */

    @Override
    public void onLoggedInForeground(String accessToken) {
        // A null or empty token isn't written, so an earlier saved token stays. The broadcast
        // below is sent in every case.
        if (accessToken != null && accessToken.length() > 0) {
            // set preferences so we should always be logged in by default
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();
            e.putString(PREF_ACCESS_TOKEN, accessToken);
            e.commit();
        }

        /*
         * Need to broadcast on a particular Intent saying that we've logged in.
         */
        Intent loggedIn = new Intent(ACTION_LOGGED_IN_SUCCESSFULLY);
        sendBroadcast(loggedIn);

        SpheroVerseConfig.d("Login succeeded in the foreground. Switching to the ball stats and achievements view.");
    }

    @Override
    public void onLoggedInBackground() {
        SpheroVerseConfig.d("Login succeeded in the background... doing nothing.");
    }

    @Override
    public void onLoginFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true).setMessage(R.string.login_failed).setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Logged in means the user has a non-null user id; mData must be non-null before this is
     * called.
     */
    private boolean isLoggedIn() {
        return mData.getSpheroUser().getUserId() != null;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A stop caused by finish() sends no disconnect; any other stop, such as moving to the
        // background, asks receivers to disconnect.
        if (!isFinishing()) {
            disconnectFromSphero();
        }
    }

    private void disconnectFromSphero() {
        Intent disconnect = new Intent(ACTION_DISCONNECT_IMMEDIATELY);
        sendBroadcast(disconnect);
    }

    /**
     * Loads all data into the shared mData off the UI thread and reports only success or failure.
     * A connection exception becomes false and leads to the retry dialog.
     */
    private class LoadDataAsyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                mData.loadAllData();
            } catch (SpheroVerseConnectionException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the UI thread, so the fragment work in finishStartup and the
            // dialog in failStartup happen there.
            super.onPostExecute(result);

            if (result) {
                finishStartup();
            } else {
                failStartup();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
}
