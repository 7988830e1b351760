/*
 * Tests the achievements screen, several custom views, thumbnail choice in image requests and
 * banner sizing under Robolectric with native graphics, against a local stub service. Each test
 * starts the service first and stops it afterwards. Achievement data come from a SpheroVerseData
 * that loads through that service and logs in. Views are inflated in a bare FragmentActivity.
 * Asynchronous results are awaited with waitFor, which polls until a condition holds or a timeout
 * passes; the tests then assert on text, visibility, colours and bitmap sizes.
 */
package com.valvitra.spheroverse;

import static com.valvitra.stubs.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvitra.spheroverse.controller.AchievementsFragment;
import com.valvitra.spheroverse.model.SpheroApp;
import com.valvitra.spheroverse.model.SpheroVerseData;
import com.valvitra.spheroverse.model.SpheroVerseImage;
import com.valvitra.spheroverse.model.SpheroVerseUrlHelper;
import com.valvitra.spheroverse.view.AppAchievementListItemView;
import com.valvitra.spheroverse.view.BannerView;
import com.valvitra.spheroverse.view.DividerBarView;
import com.valvitra.spheroverse.view.FeaturedAppRowView;
import com.valvitra.spheroverse.view.NavigationItemView;
import com.valvitra.spheroverse.view.SingleStatView;
import com.valvitra.spheroverse.view.StatsView;
import com.valvitra.spheroverse.view.TitleBarView;
import com.valvitra.stubs.SpheroVerseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AchievementsAndControlsTest {
    /**
     * A new stub service per test; each test builds its image URLs from its host.
     */
    private SpheroVerseService service;
    private FragmentActivity activity;

    @Before
    public void start() throws Exception {
        service = SpheroVerseService.start();
        // setup() runs the activity through create, start and resume, so fragments can be
        // committed to it at once.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void stop() {
        service.stop();
        // Clearing the host property makes the next test read the default host, even if this one
        // redirected it.
        System.clearProperty(SpheroVerseUrlHelper.SV_HOST_PROPERTY);
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, and
     * NullPointerException if the id is absent.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Loads the data, logs in, waits until the user id is set, and only then requests the
     * achievement apps. It returns whatever the first non-empty delivery held.
     */
    private List<SpheroApp> achievementApps() throws Exception {
        SpheroVerseData data = new SpheroVerseData();
        data.loadAllData();
        data.loginWithUsernameAndPassword("rolly", "roll+4&2%");
        // Login is asynchronous; asserting the wait makes a timeout fail here instead of in a
        // later, less clear assertion.
        assertTrue(waitFor(() -> data.getSpheroUser().getUserId() != null, 5000));
        List<SpheroApp> apps = new ArrayList<>();
        // The listener is set before the request, so a fast reply is not missed.
        data.getSpheroUser().setAchievementAppsAvailableListener(apps::addAll);
        data.getSpheroUser().requestAchievementApps();
        assertTrue(waitFor(() -> !apps.isEmpty(), 5000));
        return apps;
    }

    /**
     * Each call adds one more fragment to the content container; earlier ones stay.
     * executePendingTransactions runs the commit now, so getView() is non-null on return.
     */
    private View showAchievements(SpheroApp app) {
        AchievementsFragment fragment = new AchievementsFragment();
        fragment.setSpheroApp(app);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        return fragment.getView();
    }

    @Test
    public void achievementAppsListTheirAchievements() throws Exception {
        List<SpheroApp> apps = achievementApps();
        assertEquals(2, apps.size());
        assertEquals("Drive", apps.get(0).getName());
        assertEquals("Maze Runner", apps.get(1).getName());

        View view = showAchievements(apps.get(0));
        ListView list = (ListView) view.findViewById(R.id.list_view);
        assertEquals(3, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a new row, so no state carries over between
        // rows.
        View done = list.getAdapter().getView(0, null, list);
        assertEquals("First Roll 10", text(done, R.id.achievement_name) + " " + text(done, R.id.point_value));
        // A finished achievement shows the trophy and hides the progress ring with INVISIBLE,
        // which keeps its space in the layout.
        assertEquals(View.VISIBLE, done.findViewById(R.id.trophy_image).getVisibility());
        assertEquals(View.INVISIBLE, done.findViewById(R.id.progress_ring).getVisibility());
        View half = list.getAdapter().getView(1, null, list);
        assertEquals(View.INVISIBLE, half.findViewById(R.id.trophy_image).getVisibility());
        assertEquals(View.VISIBLE, half.findViewById(R.id.progress_ring).getVisibility());
        // The row that is partly done shows its progress as a whole percent.
        assertEquals("46%", text(half, R.id.progress_percentage));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.no_achievements_text).getVisibility());

        // The second app has no achievements, so its fragment shows the empty message.
        View empty = showAchievements(apps.get(1));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_achievements_text).getVisibility());

        AppAchievementListItemView item = new AppAchievementListItemView(activity);
        item.setSpheroApp(apps.get(0));
        // "1/3" reads completed over total: one of the three rows above is finished.
        assertEquals("1/3", text(item, R.id.number_text));
        ImageView icon = (ImageView) item.findViewById(R.id.icon_image);
        // The first drawable is captured so the wait can detect when a loaded icon replaces it;
        // identity is compared, not content.
        android.graphics.drawable.Drawable base = icon.getDrawable();
        assertTrue(waitFor(() -> icon.getDrawable() != base, 5000));
    }

    @Test
    public void controlsShowTheirValuesAndReportNames() {
        StatsView stats = new StatsView(activity);
        stats.setMeters(12);
        stats.setCollisions(3);
        assertEquals("Meters 12", text(stats.findViewById(R.id.meters_stat_view), R.id.label_text) + " "
                + text(stats.findViewById(R.id.meters_stat_view), R.id.value_text));
        assertEquals("3", text(stats.findViewById(R.id.collisions_stat_view), R.id.value_text));
        // The colour is applied, but nothing in this test checks it.
        stats.setDisplayColor(Color.RED);
        List<String> names = new ArrayList<>();
        stats.setOnNameChangedListener(new StatsView.OnNameChangedListener() {
            public void onNameChanged(String newName) { names.add(newName); }
            public void setContext(android.content.Context c) { }
        }, activity);
        stats.setName("Rolly");
        // The name is reported only when the editor's done action fires; the list shows exactly
        // one callback with the typed text.
        stats.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of("Rolly"), names);

        // buildAttributeSet supplies the custom attributes as if they were read from layout XML.
        SingleStatView stat = new SingleStatView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.label, "Tricks").addAttribute(R.attr.value, "7").build());
        assertEquals("Tricks 7", text(stat, R.id.label_text) + " " + text(stat, R.id.value_text));
        DividerBarView divider = new DividerBarView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.title, "Your apps").build());
        assertEquals("Your apps", text(divider, R.id.title_text));

        NavigationItemView item = new NavigationItemView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.title, "Apps").addAttribute(R.attr.mode, "active").build());
        int background = activity.getResources().getColor(R.color.background);
        int highlight = activity.getResources().getColor(R.color.highlight);
        assertTrue(item.isActive());
        // Active mode uses the highlight as background and the background colour for text;
        // switching to INACTIVE swaps the two.
        assertEquals(highlight, ((ColorDrawable) item.getBackground()).getColor());
        assertEquals(background, ((TextView) item.findViewById(R.id.title_text)).getCurrentTextColor());
        item.setDisplayMode(NavigationItemView.Mode.INACTIVE);
        assertEquals(background, ((ColorDrawable) item.getBackground()).getColor());
        assertEquals(highlight, ((TextView) item.findViewById(R.id.title_text)).getCurrentTextColor());

        TitleBarView title = new TitleBarView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.title, "News").build());
        assertEquals("News", text(title, R.id.title_text));
        // The logout button toggles between VISIBLE and INVISIBLE, not GONE.
        title.showLogout(true);
        assertEquals(View.VISIBLE, title.findViewById(R.id.logout_button).getVisibility());
        title.showLogout(false);
        assertEquals(View.INVISIBLE, title.findViewById(R.id.logout_button).getVisibility());
    }

    /**
     * A one-element array lets the lambda store the bitmap. The listener is set before each
     * request and the first non-null delivery is returned.
     */
    private Bitmap fetch(SpheroVerseImage image, int width, int height, SpheroVerseImage.ImageStyle style) throws Exception {
        Bitmap[] delivered = new Bitmap[1];
        image.setListener(bitmap -> delivered[0] = bitmap);
        image.requestImage(width, height, style);
        assertTrue(waitFor(() -> delivered[0] != null, 5000));
        return delivered[0];
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void imagesPickThumbnailsFallBackAndResize() throws Exception {
        String url = service.getHost() + "/images/800x200/picture.png";
        SpheroVerseImage image = new SpheroVerseImage(url, new int[]{800, 400, 200});
        // The source is 800x200 with thumbnails at widths 800, 400 and 200. A 300-wide request
        // picks the 400 thumbnail, and matchWidth keeps the 4:1 ratio: 300/4 = 75.
        Bitmap wide = fetch(image, 300, 100, SpheroVerseImage.ImageStyle.matchWidth);
        assertEquals(service.getHost() + "/images/800x200/thumb_400_picture.png", image.getUrl());
        assertEquals("300x75", size(wide));
        // For a 150-wide request the 200 thumbnail is picked instead, and the image's URL follows
        // it.
        fetch(image, 150, 40, SpheroVerseImage.ImageStyle.matchWidth);
        assertEquals(service.getHost() + "/images/800x200/thumb_200_picture.png", image.getUrl());
        // With matchHeight at height 100, the 4:1 image would be 400 wide, yet the bitmap is
        // 300x100, so width is held to the request. At height 40 it is 160 wide, within 300.
        assertEquals("300x100", size(fetch(new SpheroVerseImage(url, new int[]{400}), 300, 100, SpheroVerseImage.ImageStyle.matchHeight)));
        assertEquals("160x40", size(fetch(new SpheroVerseImage(url, new int[]{400}), 300, 40, SpheroVerseImage.ImageStyle.matchHeight)));
        // Stretch with no thumbnail list fills the requested box exactly.
        assertEquals("300x300", size(fetch(new SpheroVerseImage(url, null), 300, 300, SpheroVerseImage.ImageStyle.stretch)));

        SpheroVerseImage small = new SpheroVerseImage(service.getHost() + "/images/50x30/small.png", new int[]{100});
        // With -1 for both sides, the bitmap keeps the image's own 50x30 size. The URL still
        // switches to the 100 thumbnail name, though 100 exceeds the source width.
        assertEquals("50x30", size(fetch(small, -1, -1, SpheroVerseImage.ImageStyle.stretch)));
        assertTrue(small.getUrl().endsWith("thumb_100_small.png"));

        // Bytes that are no image end the request with nothing delivered.
        SpheroVerseImage notImage = new SpheroVerseImage(service.getHost() + SpheroVerseUrlHelper.SV_API + SpheroVerseUrlHelper.SV_NEWS_URL, null);
        // This overload takes only width and height. The test only checks that the request stops
        // being in progress.
        notImage.requestImage(10, 10);
        assertTrue(waitFor(() -> !notImage.isImageRequestInProgress(), 5000));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void bannersAreRequestedAtTheirPixelSize() throws Exception {
        SpheroVerseData data = new SpheroVerseData();
        data.loadAllData();
        // The apps come from loaded data without any login.
        List<SpheroApp> apps = new ArrayList<>(data.getSpheroUser().getApps());
        FeaturedAppRowView row = new FeaturedAppRowView(activity, apps.get(0), apps.get(1));
        row.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, 720, row.getMeasuredHeight());
        ImageView first = (ImageView) row.getChildAt(0);
        assertTrue(waitFor(() -> first.getDrawable() != null, 5000));
        assertEquals((int) (360 / BannerView.BITMAP_ASPECT_RATIO), ((BitmapDrawable) first.getDrawable()).getBitmap().getHeight());

        // An image given after layout is requested though the bounds stay.
        BannerView banner = new BannerView(activity, null);
        banner.measure(View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(99, View.MeasureSpec.EXACTLY));
        // The banner is laid out before it has an image, so its bounds are already known when the
        // image arrives.
        banner.layout(0, 0, 450, 99);
        SpheroVerseImage image = new SpheroVerseImage(service.getHost() + "/images/800x176/late.png", null);
        banner.setSpheroVerseImage(image);
        banner.measure(View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(99, View.MeasureSpec.EXACTLY));
        banner.layout(0, 0, 450, 99);
        // After the second layout with the same bounds, the late image's request has begun.
        assertTrue(image.isImageRequestInProgress());
    }
}
