/*
 * Drives SpheroVerseActivity end to end under Robolectric against a local stub service. The tests
 * cover loading the apps list, the retry or cancel dialog when the service is unreachable, and
 * opening an app passed in with the launch intent. They also cover news links, the details
 * actions, the disconnect broadcasts, and saving the login token. The activity is built either
 * plain, so it loads its own data, or with a loaded SpheroVerseData in an intent extra. Results
 * are read from the views, from Robolectric shadows of sent broadcasts, started activities and
 * dialogs, and from the activity's private preferences.
 */
package com.valvitra.spheroverse;

import static com.valvitra.stubs.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvitra.spheroverse.controller.SpheroVerseActivity;
import com.valvitra.spheroverse.model.NewsItem;
import com.valvitra.spheroverse.model.SpheroApp;
import com.valvitra.spheroverse.model.SpheroVerseData;
import com.valvitra.spheroverse.model.SpheroVerseUrlHelper;
import com.valvitra.spheroverse.view.AppsView;
import com.valvitra.spheroverse.view.NewsItemView;
import com.valvitra.spheroverse.view.NewsView;
import com.valvitra.stubs.AppHost;
import com.valvitra.stubs.SpheroVerseService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpheroVerseActivityTest {
    private SpheroVerseService service;
    /**
     * The Robolectric application, used for intents, string resources and the shadow that records
     * broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startService() throws Exception {
        service = SpheroVerseService.start();
    }

    @After
    public void stopService() {
        service.stop();
        System.clearProperty(SpheroVerseUrlHelper.SV_HOST_PROPERTY);
    }

    /**
     * The last controller built by start, kept so a test can recreate the activity.
     */
    private ActivityController<SpheroVerseActivity> started;

    /**
     * The wait's result is not asserted, so a screen that never appears shows up only through
     * later assertions.
     */
    private SpheroVerseActivity start(Intent intent) throws Exception {
        started = Robolectric.buildActivity(SpheroVerseActivity.class, intent).setup();
        waitFor(() -> started.get().findViewById(R.id.content_layout) != null, 10000);
        return started.get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown details fragment's own view, which the list may share the window with. */
    private static View details(SpheroVerseActivity activity) {
        // Climbs from the action button until its parent is the root layout, and returns that
        // direct child of the root. Fails with an exception if no action button is shown.
        View view = activity.findViewById(R.id.action_button);
        while (((View) view.getParent()).getId() != R.id.root_layout) view = (View) view.getParent();
        return view;
    }

    /**
     * Loads through the stub service. Callers use the result straight away, with no wait.
     */
    private static SpheroVerseData loadedData() throws Exception {
        SpheroVerseData data = new SpheroVerseData();
        data.loadAllData();
        return data;
    }

    private Intent withData(SpheroVerseData data) {
        return new Intent(app, SpheroVerseActivity.class).putExtra(SpheroVerseActivity.EXTRA_SPHEROVERSE_DATA, data);
    }

    /**
     * Scans every broadcast the application has sent during the test and returns true on the first
     * matching action.
     */
    private boolean broadcastSent(String action) {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void startLoadsTheAppsListWithBannersAndOneRowPerApp() throws Exception {
        // Marks the first app's package as installed, so its row reads Installed while the others
        // offer More info.
        AppHost.installApp("com.valvitra.drive");
        SpheroVerseActivity activity = start(null);
        assertEquals("More Apps", text(activity.findViewById(R.id.titlebar_view), R.id.title_text));
        ListView list = (ListView) activity.findViewById(R.id.sphero_apps_list_view);
        // Four rows: one header with the featured banners, then one row per app.
        assertEquals(4, list.getAdapter().getCount());
        ViewGroup featured = (ViewGroup) list.getAdapter().getView(0, null, list).findViewById(R.id.featured_apps_view);
        assertEquals(1, featured.getChildCount());
        // The header holds one row of two banners.
        assertEquals(2, ((ViewGroup) featured.getChildAt(0)).getChildCount());
        String[] expected = {"Drive Installed", "Color Grab More info", "Draw and Drive More info"};
        for (int i = 1; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i - 1], text(row, R.id.app_name_text) + " " + text(row, R.id.action_type_text));
        }

        // A row rebound while the last app's icon still loads keeps the new app's placeholder.
        SpheroApp drive = (SpheroApp) list.getAdapter().getItem(1);
        SpheroApp colorGrab = (SpheroApp) list.getAdapter().getItem(2);
        // Both icons must be idle first, so any load that follows comes only from the request made
        // below.
        assertTrue(waitFor(() -> !drive.getIcon().isImageRequestInProgress() && !colorGrab.getIcon().isImageRequestInProgress(), 5000));
        View row = list.getAdapter().getView(1, null, list);
        // A fresh request on the second app's icon starts before the row is rebound to that app,
        // so the rebind happens while the load is pending.
        colorGrab.getIcon().requestImage();
        list.getAdapter().getView(2, row, list);
        ImageView icon = (ImageView) row.findViewById(R.id.icon_image);
        Drawable placeholder = icon.getDrawable();
        assertTrue(waitFor(() -> !drive.getIcon().isImageRequestInProgress(), 5000));
        // assertSame checks identity: no late delivery replaced the drawable set at rebind.
        assertSame(placeholder, icon.getDrawable());

        // A header drawn before the data arrive shows the featured apps once they do.
        AppsView early = new AppsView(activity);
        ListView earlyList = (ListView) early.findViewById(R.id.sphero_apps_list_view);
        // The header is built with no data. It should then show a featured row once data are set.
        earlyList.getAdapter().getView(0, null, earlyList);
        early.setSpheroVerseData(loadedData());
        ViewGroup header = (ViewGroup) earlyList.getAdapter().getView(0, null, earlyList).findViewById(R.id.featured_apps_view);
        assertEquals(1, header.getChildCount());
    }

    @Test
    public void unreachableServiceAsksToRetryOrCancel() throws Exception {
        // Points the service at an unreachable address so loading fails and the dialog appears.
        System.setProperty(SpheroVerseUrlHelper.SV_HOST_PROPERTY, "http://127.0.0.1:1");
        ActivityController<SpheroVerseActivity> controller = Robolectric.buildActivity(SpheroVerseActivity.class).setup();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.failed_to_connect), shadowOf(dialog).getMessage().toString());
        // The host is repointed before Retry is pressed, so the retried load succeeds and the list
        // appears.
        System.setProperty(SpheroVerseUrlHelper.SV_HOST_PROPERTY, service.getHost());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> controller.get().findViewById(R.id.sphero_apps_list_view) != null, 10000));

        System.setProperty(SpheroVerseUrlHelper.SV_HOST_PROPERTY, "http://127.0.0.1:1");
        // Reset clears the recorded dialog, so the next wait sees only the new one.
        ShadowAlertDialog.reset();
        ActivityController<SpheroVerseActivity> second = Robolectric.buildActivity(SpheroVerseActivity.class).setup();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        // The negative button cancels, and the activity finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(waitFor(() -> second.get().isFinishing(), 2000));
    }

    @Test
    public void givenDataOpensTheNamedAppWithoutLoading() throws Exception {
        SpheroVerseData data = loadedData();
        System.setProperty(SpheroVerseUrlHelper.SV_HOST_PROPERTY, "http://127.0.0.1:1");
        SpheroVerseActivity activity = start(withData(data)
                .putExtra(SpheroVerseActivity.EXTRA_SHOW_APP, true)
                .putExtra(SpheroVerseActivity.EXTRA_SHOW_APP_NAME, "color grab"));
        // A waitFor whose condition is never true serves as a fixed pause for pending work; its
        // result is ignored.
        waitFor(() -> false, 300);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Color Grab", text(details(activity), R.id.app_name_text));
        activity.onBackPressed();
        waitFor(() -> false, 100);
        assertNotNull(activity.findViewById(R.id.sphero_apps_list_view));
        // With no company name found, the details view has been removed after going back.
        assertNull(activity.findViewById(R.id.company_name_text));

        ((ListView) activity.findViewById(R.id.sphero_apps_list_view)).performItemClick(null, 3, 3);
        waitFor(() -> false, 100);
        assertEquals("Draw and Drive", text(details(activity), R.id.app_name_text));
        // Opening details replaces the list rather than sharing the window with it.
        assertNull(activity.findViewById(R.id.sphero_apps_list_view));

        // Turned or restored after the process ended, the activity builds its screens again.
        started.recreate();
        waitFor(() -> false, 100);
        // After recreation, the details show the app named in the launch intent, not the one
        // opened from the list.
        assertEquals("Color Grab", text(details(started.get()), R.id.app_name_text));
    }

    @Test
    public void newsItemsOpenTheirUrl() throws Exception {
        SpheroVerseActivity activity = start(null);
        activity.findViewById(R.id.news_nav_item).performClick();
        assertTrue(waitFor(() -> activity.findViewById(R.id.list_view) != null, 2000));
        assertEquals("News", text(activity.findViewById(R.id.titlebar_view), R.id.title_text));
        ListView news = (ListView) activity.findViewById(R.id.list_view);
        assertEquals(2, news.getAdapter().getCount());
        assertEquals("New levels in Drive", text(news.getAdapter().getView(0, null, news), R.id.headline_text));
        // The first item's link starts an ACTION_VIEW on the service URL. The second item starts
        // nothing.
        news.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(service.getHost() + "/news/drive-levels", started.getDataString());
        news.performItemClick(null, 1, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A row rebound to another item keeps that item's icon when the first item's arrives.
        NewsItem first = (NewsItem) news.getAdapter().getItem(0);
        assertTrue(waitFor(() -> !first.getIcon().isImageRequestInProgress(), 5000));
        NewsItemView row = (NewsItemView) news.getAdapter().getView(0, null, news);
        // A NewsItem is built straight from JSON with the Title, BodyText, URL and Icon keys.
        row.setNewsItem(new NewsItem(new JSONObject().put("Title", "Gone").put("BodyText", "")
                .put("URL", "").put("Icon", service.getHost() + "/gone.png")));
        ImageView icon = (ImageView) row.findViewById(R.id.icon_image);
        Drawable placeholder = icon.getDrawable();
        assertTrue(waitFor(() -> !first.getIcon().isImageRequestInProgress(), 5000));
        assertSame(placeholder, icon.getDrawable());

        View newsView = news;
        while (!(newsView instanceof NewsView)) newsView = (View) newsView.getParent();
        ((NewsView) newsView).setSpheroVerseData(new SpheroVerseData());
        // Setting empty data leaves the list with no rows.
        assertEquals(0, news.getCount());
    }

    @Test
    public void appDetailsPlayOrInstallAndDisconnect() throws Exception {
        AppHost.installApp("com.valvitra.drive");
        SpheroVerseActivity activity = start(null);
        ListView list = (ListView) activity.findViewById(R.id.sphero_apps_list_view);
        list.performItemClick(null, 1, 1);
        waitFor(() -> activity.findViewById(R.id.action_button) != null, 2000);
        View details = details(activity);
        // The installed app's action reads Play.
        assertEquals("Drive Valvitra Play", text(details, R.id.app_name_text) + " "
                + text(details, R.id.company_name_text) + " " + text(details, R.id.action_button_text));
        assertEquals("Steer your robot with a virtual joystick.", text(details, R.id.app_description_text));
        ViewGroup shots = (ViewGroup) details.findViewById(R.id.screen_shots_view);
        assertTrue(waitFor(() -> shots.getChildCount() == 2, 5000));
        assertTrue(waitFor(() -> ((android.widget.ImageView) details.findViewById(R.id.icon_image)).getDrawable() != null
                && ((android.widget.ImageView) details.findViewById(R.id.banner_image)).getDrawable() != null, 5000));
        details.findViewById(R.id.action_button).performClick();
        // Play launches the installed package and also sends the disconnect broadcast.
        assertEquals("com.valvitra.drive", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(broadcastSent("com.valvitra.spheroverse.disconnect"));

        activity.onBackPressed();
        waitFor(() -> false, 100);
        ListView again = (ListView) activity.findViewById(R.id.sphero_apps_list_view);
        View overview = again.getAdapter().getView(0, null, again);
        // The header must be measured and laid out before its banners can be clicked.
        overview.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        overview.layout(0, 0, 720, overview.getMeasuredHeight());
        // Child 0 of the featured view is the banner row; its child 1 is the second banner, an app
        // that is not installed.
        ViewGroup row = (ViewGroup) ((ViewGroup) overview.findViewById(R.id.featured_apps_view)).getChildAt(0);
        row.getChildAt(1).performClick();
        waitFor(() -> false, 100);
        View colorGrab = details(activity);
        assertEquals("Color Grab Install", text(colorGrab, R.id.app_name_text) + " " + text(colorGrab, R.id.action_button_text));
        colorGrab.findViewById(R.id.action_button).performClick();
        // For an app that is not installed, the action opens its store page by package id.
        assertEquals("market://details?id=com.valvitra.colorgrab", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.onBackPressed();
        waitFor(() -> false, 100);
        activity.findViewById(R.id.done_button).performClick();
        // Done, pressed on the list, finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopWhileNotFinishingDisconnectsImmediately() throws Exception {
        ActivityController<SpheroVerseActivity> controller = Robolectric.buildActivity(SpheroVerseActivity.class).setup();
        // Stopping without finishing sends the immediate disconnect.
        controller.pause().stop();
        assertTrue(broadcastSent(SpheroVerseActivity.ACTION_DISCONNECT_IMMEDIATELY));
    }

    @Test
    public void loginSavesTheTokenAndTheNextStartLogsInByItself() throws Exception {
        SpheroVerseData data = loadedData();
        SpheroVerseActivity activity = start(withData(data));
        // A wrong password raises the login-failed dialog.
        data.loginWithUsernameAndPassword("rolly", "wrong");
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        assertEquals(app.getString(R.string.login_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        data.loginWithUsernameAndPassword("rolly", "roll+4&2%");
        assertTrue(waitFor(() -> broadcastSent(SpheroVerseActivity.ACTION_LOGGED_IN_SUCCESSFULLY), 5000));
        // A successful login sends the logged-in broadcast and saves the token in the activity's
        // private preferences.
        assertEquals("tok-rolly-7f3a", activity.getPreferences(Context.MODE_PRIVATE).getString(SpheroVerseActivity.PREF_ACCESS_TOKEN, ""));
        activity.onLogoutClicked();
        // The default here is null, so reading "" shows that logout stores an empty token rather
        // than removing the key; the user id is also cleared.
        assertEquals("", activity.getPreferences(Context.MODE_PRIVATE).getString(SpheroVerseActivity.PREF_ACCESS_TOKEN, null));
        assertNull(data.getSpheroUser().getUserId());

        data.loginWithFacebookToken("fb-rolly");
        assertTrue(waitFor(() -> data.getSpheroUser().getUserId() != null, 5000));
        SpheroVerseData next = loadedData();
        start(withData(next));
        // The new data never get a login call, so the user id arriving shows that the new activity
        // logged in by itself.
        assertTrue(waitFor(() -> "1001".equals(next.getSpheroUser().getUserId()), 5000));
    }
}
