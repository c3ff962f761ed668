/*
 * Drives CarControlActivity under Robolectric. The first test covers the five tabs and each page's
 * visibility, title and menu, the first-use guides and their stored dismissal, and the back key.
 * The other two cover a downloaded ad shown over the main screen and what a tap on it does. Each
 * ad test signs a user in and waits until ADManager holds exactly one ad from a campaign on a
 * local AdServer. The cloud service is made bindable before each test, and the cloud connection
 * opened by signed-in tests is closed after it.
 */
package com.car.control;

import static com.car.control.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.car.ad.ADManager;
import com.car.cloud.WebSocketUtil;
import com.car.control.ad.SplashADView;
import com.car.control.cloud.CarCloudService;
import com.car.control.cloud.CarCloudView;
import com.car.control.cloud.CloudManager;
import com.car.control.cloud.GoodsWebView;
import com.car.stubs.ads.AdServer;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class CarControlActivityTest {

    @Before
    public void setUp() {
        // Without this, the cloud tab's bindService would connect to no service.
        TestUtil.makeBindable(Robolectric.setupService(CarCloudService.class));
        // Robolectric's own view-animation runner takes every parent for a View, and the window's
        // root view (which cloud pages animate) has ViewRootImpl; Android's own animation path has no such cast.
        ShadowView.setUseRealViewAnimations(true);
    }

    @After
    public void tearDown() {
        ShadowView.setUseRealViewAnimations(false);
        // The signed-in ad tests open the cloud connection; it is not left to the next test.
        WebSocketUtil.getInstance().disconnect();
    }

    /**
     * Runs the tasks queued on the main looper, such as the tab switches and guide changes posted
     * there.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheTabsTheirPagesTitlesMenusGuidesAndBack() throws Exception {
        // Puts one photo on disk so the phone files tab has a grid item for the count check in the
        // loop.
        TestUtil.jpeg(new File(Storage.rootPath, "photo/tab.jpg"), Color.RED);
        ActivityController<CarControlActivity> controller = Robolectric.buildActivity(CarControlActivity.class).setup();
        CarControlActivity activity = controller.get();
        RadioGroup tabs = activity.findViewById(R.id.tab_bar);
        FrameLayout content = activity.findViewById(R.id.content_page);
        assertEquals(5, tabs.getChildCount());
        assertEquals(PagerTabs.pagerIds[0], tabs.getCheckedRadioButtonId());
        // With no ad downloaded, the ad countdown view is never added.
        assertNull(activity.findViewById(R.id.ad_count_time));

        // Only the shown tab's guide is on show; a tap dismisses that guide alone, and a guide left
        // without a tap comes back with its tab.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.car_cling).getVisibility());
        tabs.check(R.id.cloud);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.car_cling).getVisibility());
        activity.findViewById(R.id.cloud_cling).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.cloud_cling).getVisibility());
        // Dismissing one guide stores false under its own key and leaves the other guides at their
        // default of true.
        assertFalse(prefs.getBoolean("key_cloud_cling", true));
        assertTrue(prefs.getBoolean("key_car_cling", true));

        int[] menuSizes = new int[5];
        // 0 marks the two tabs without a guide; their guide checks are skipped.
        int[] guides = {R.id.car_cling, R.id.preview_cling, R.id.phone_cling, 0, 0};
        for (int i = 0; i < 5; i++) {
            activity.findViewById(PagerTabs.pagerIds[i]).performClick();
            idle();
            // A tab with a guide shows it until it is dismissed.
            if (guides[i] != 0) {
                assertEquals(View.VISIBLE, activity.findViewById(guides[i]).getVisibility());
                // Back closes a visible guide first and does not leave the activity.
                activity.onBackPressed();
                assertEquals(View.GONE, activity.findViewById(guides[i]).getVisibility());
            }
            IPagerView page = (IPagerView) content.getChildAt(i);
            for (int j = 0; j < 5; j++) {
                // Of the five pages, only the selected tab's page is visible.
                assertEquals(i == j, content.getChildAt(j).getVisibility() == View.VISIBLE);
            }
            // A page whose title is null shows the app name.
            String title = page.getTitle() != null ? page.getTitle() : activity.getString(R.string.app_name);
            assertEquals(title, activity.getActionBar().getTitle());
            // A new menu each time, so its size counts only the items the current page adds.
            Menu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            menuSizes[i] = menu.size();
            if (PagerTabs.pagerIds[i] == R.id.phone_files) {
                assertTrue(((GridView) page.getChildAt(0)).getAdapter().getCount() > 0);
            }
        }
        // Car life has no menu; the camera, files, monitor and cloud pages bring their own.
        assertEquals(0, menuSizes[0]);
        for (int i = 1; i < 5; i++) {
            assertTrue("menu of tab " + i, menuSizes[i] > 0);
        }

        // A dismissed guide stays away.
        assertFalse(activity.isFinishing());
        // Neither guide comes back: back closed the car guide and stored false for it, and a tap
        // closed the cloud guide.
        activity.findViewById(R.id.car_life).performClick();
        activity.findViewById(R.id.cloud).performClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.car_cling).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cloud_cling).getVisibility());
        assertFalse(prefs.getBoolean("key_car_cling", true));

        // Back leaves a sub page first, then the app.
        CarCloudView cloud = (CarCloudView) content.getChildAt(4);
        cloud.findViewById(R.id.navi).performClick();
        idle();
        IPagerView settings = cloud.getCurPagerView();
        assertEquals(View.VISIBLE, settings.getVisibility());
        // The first back closes the settings sub page opened from the navi button; only the second
        // back finishes the activity.
        activity.onBackPressed();
        assertNull(cloud.getCurPagerView());
        assertTrue(settings.getVisibility() != View.VISIBLE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    /** Signs a user in and waits until the app's own ADManager holds the downloaded ad. */
    private static AdServer adFor(long adId, int skippable, String link) throws Exception {
        AdServer server = AdServer.start();
        // The campaign expires an hour from now (3,600,000 ms), and its image is the single colour
        // 0x30a050, which is checked later as the pixel 0xff30a050 with full alpha.
        server.addCampaign(adId, System.currentTimeMillis() + 3_600_000L, 0, skippable, link, 0x30a050);
        CloudManager.UserInfo user = CloudManager.getUserInfo();
        // The ids and token carry the ad id, so each ad test signs in as its own user.
        user.userId = user.unionid = "u_ads" + adId;
        user.token = "tok" + adId;
        user.save();
        ADManager.getInstance().refresh();
        // Polls the app's own ADManager, so both the download and its single item are in place
        // before the activity starts.
        waitFor("the ad", () -> ADManager.getInstance().getAvailableItems().size() == 1);
        return server;
    }

    @Test
    public void aDownloadedAdShowsOverTheMainScreenOpensItsLinkThenGivesWay() throws Exception {
        AdServer server = adFor(21, 0, "https://www.home.example/promo");
        CarControlActivity activity = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        SplashADView splash = (SplashADView) activity.findViewById(R.id.adview_image).getParent();
        // The action bar stays hidden while the splash covers the main screen, and the tab bar is
        // already built behind it.
        assertFalse(activity.getActionBar().isShowing());
        assertNotNull(activity.findViewById(R.id.tab_bar));
        ImageView image = splash.findViewById(R.id.adview_image);
        // The image loads in the background, so the test waits until a bitmap drawable is set.
        waitFor("the ad image", () -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(0xff30a050, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(3, 3));

        // A tap opens the ad's link and reports the play as clicked; the countdown goes on.
        splash.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.home.example/promo", opened.getDataString());
        // The play report arrives later; clicked is "1" because of the tap above.
        waitFor("the play report", () -> server.accepted.size() == 1);
        assertEquals("21", server.accepted.get(0).get("adid"));
        assertEquals("1", server.accepted.get(0).get("clicked"));

        // The ad may not be skipped: a tap on the ring leaves it showing.
        activity.findViewById(R.id.ad_count_time).performClick();
        idle();
        assertNotNull(splash.getParent());

        // The ring counts down as it draws; when it ends the main screen is back, with no second report.
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the decor on each pass advances the ring, and idleFor moves the looper clock on
        // by 100 ms, so the countdown can end inside the wait.
        waitFor("the end of the countdown", () -> {
            decor.draw(new Canvas(frame));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return splash.getParent() == null;
        });
        assertTrue(activity.getActionBar().isShowing());
        // Gives a second report real time to reach the server before the reports are counted.
        Thread.sleep(500);
        assertEquals(1, server.reports.size());

        // A link that no app opens is left alone.
        shadowOf(activity.getApplication()).checkActivities(true);
        splash.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aTapOnTheRechargeAdOpensTheDataCardShop() throws Exception {
        // Skippable 1, with a link whose adcmd asks for the data card recharge page.
        adFor(22, 1, "https://web.goods-portal.example/?adcmd=datacard_recharge");
        CarControlActivity activity = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        View splash = (View) activity.findViewById(R.id.adview_image).getParent();
        splash.performClick();
        idle();
        // After the tap the splash is gone, ADManager.extraInfo is empty, the cloud tab is
        // selected and its visible sub page is a GoodsWebView.
        assertNull(splash.getParent());
        assertEquals("", ADManager.extraInfo);
        assertEquals(R.id.cloud, ((RadioGroup) activity.findViewById(R.id.tab_bar)).getCheckedRadioButtonId());
        CarCloudView cloud = (CarCloudView) ((FrameLayout) activity.findViewById(R.id.content_page)).getChildAt(4);
        assertTrue(cloud.getCurPagerView() instanceof GoodsWebView);
        assertEquals(View.VISIBLE, cloud.getCurPagerView().getVisibility());
    }
}
