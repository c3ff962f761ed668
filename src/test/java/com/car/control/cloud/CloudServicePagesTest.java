/*
 * Drives the cloud service pages against the stub cloud server and the stub vendor servers: track
 * history with its calendar, playback, sharing and deletes, then the driving score, the data card
 * shop with WeChat pay and usage warnings, and the settings screens. Tests that need a device call
 * signInWithDevice first. It starts the server, bonds a device, waits for it to become current and
 * builds a host whose content_page frame is where open() adds pages, as the cloud tab does. The
 * dialog, looper and tap helpers advance Robolectric's main looper themselves, so the assertions
 * after them see settled state. tearDown releases a stalled server and closes the shared socket.
 */
package com.car.control.cloud;

import static com.car.control.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.car.control.util.DataCardManager;
import com.car.control.util.UpgradeChecker;
import com.car.control.wxapi.WXPayEntryActivity;
import com.car.stubs.vendor.VendorServers;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WeChatStandIn;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import com.car.cloud.WebSocketUtil;
import com.car.control.R;
import com.car.control.TestUtil;
import com.car.stubs.cloud.CloudServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The cloud pages reached from the cloud tab, each opened in its host the way CarCloudView opens it. */
@RunWith(RobolectricTestRunner.class)
public class CloudServicePagesTest {
    /**
     * This host is set by signInWithDevice; open() needs it, so signInWithDevice must run before
     * any page is opened.
     */
    private Activity activity;
    private CloudServer server;

    @After
    public void tearDown() throws Exception {
        // This undoes any setStalled(true) a test left in place when it stopped early, so the next
        // test's requests are not held.
        TestUtil.cloud().setStalled(false);
        WebSocketUtil.getInstance().disconnect();
    }

    private void signInWithDevice(String uid, String sn) throws Exception {
        server = TestUtil.cloud();
        server.addDevice(sn, "Car " + sn, 22.54, 114.05);
        TestUtil.signIn(uid, "Tester");
        // The bond is made after sign-in, and the wait that follows ensures the device is current
        // before any page reads it.
        server.bond(uid, sn);
        waitFor("the bonded device", () -> sn.equals(CloudManager.getCurrentSn()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        content.setId(R.id.content_page);
        activity.setContentView(content);
    }

    /** Adds a sub page to content_page and shows it, as CarCloudView's addSubView and showPagerView do. */
    private <T extends BaseCloudView> T open(T page) {
        page.setBackgroundResource(R.color.white);
        page.setClickable(true);
        // The page is added hidden and only shown after onCreate, so its visibility change happens
        // once it is built, in the same order the cloud tab uses.
        page.setVisibility(View.GONE);
        ((ViewGroup) activity.findViewById(R.id.content_page)).addView(page,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        page.onCreate(null);
        page.setVisibility(View.VISIBLE);
        // Showing the page can set an animation on the window root, which must be sized before the
        // looper runs it.
        initRootAnimation();
        return page;
    }

    /** Robolectric cannot size an animation of the window's root view (its parent is no View), so it is sized here. */
    private void initRootAnimation() {
        View root = activity.getWindow().getDecorView();
        if (root.getAnimation() != null) {
            root.getAnimation().initialize(root.getWidth(), root.getHeight(), root.getWidth(), root.getHeight());
        }
    }

    private static void idle() {
        // This runs every task already due on the main looper, which includes the work posted by
        // clicks and dialog answers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickListItem(int position) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The click passes no row view, and the position is also used as the item id.
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** n points of a drive, as the camera uploads them: 16-byte records; the map pads a track with two points. */
    private static byte[] drive(int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < n; i++) {
            // Each record holds four little-endian ints. The first grows by 10 per point, the next
            // two grow by 500, and the last is always (1 << 30) | 10 = 1073741834. Point 2, for
            // example, is 1700000020, 22541000, 114051000 and 1073741834.
            out.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(1700000000 + i * 10)
                    .putInt(22540000 + i * 500).putInt(114050000 + i * 500).putInt((1 << 30) | 10).array(), 0, 16);
        }
        return out.toByteArray();
    }

    private static void tapDay(CalendarView calendar, Date day) {
        // A 700 px width makes each of the seven columns 100 px wide. The height spec of 0 is
        // UNSPECIFIED.
        calendar.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), 0);
        calendar.layout(0, 0, 700, 700);
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        int cell = c.get(Calendar.DAY_OF_MONTH) - 1;
        c.set(Calendar.DAY_OF_MONTH, 1);
        // The cell index is the day minus one plus the weekday offset of the month's first day,
        // counted from Sunday.
        cell += c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        // x is the column centre; y adds 1.5 rows to skip a 100 px header row. For a month
        // starting on Wednesday, day 10 gives cell 9 + 3 = 12, so x = 550 and y = 250.
        float x = (cell % 7 + 0.5f) * 100, y = (cell / 7 + 1.5f) * 100;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point count as a tap.
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void trackHistory() throws Exception {
        signInWithDevice("u_track", "SNT1");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date today = new Date();
        Calendar c = Calendar.getInstance();
        // The other day is the 1st of the month, or the 2nd when today is the 1st. That way it
        // never equals today and still falls in the month the calendar shows.
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        Date other = c.getTime();
        server.putGpsDay("SNT1", fmt.format(other), drive(6));
        server.putGpsDay("SNT1", fmt.format(today), drive(9));

        // Downloads are counted before the page opens, so the check below counts only this page's
        // fetches.
        int downloads = server.getDownloads();
        TrackView track = open(new TrackView(activity));
        CalendarView calendar = track.findViewById(R.id.calendar);
        // This is the calendar's own list, read by reflection, so later waits see it change as
        // days are loaded or deleted.
        List<String> marked = ReflectionHelpers.getField(calendar, "availableDays");
        waitFor("the marked days", () -> marked.size() == 2);
        assertTrue(marked.contains(fmt.format(other)));

        track.findViewById(R.id.track_calendar).performClick();
        SeekBar seekBar = track.findViewById(R.id.track_seekbar);
        tapDay(calendar, other);
        waitFor("the day's track", () -> seekBar.getMax() == 6);
        tapDay(calendar, today);
        waitFor("today's track", () -> seekBar.getMax() == 9);
        tapDay(calendar, other);
        waitFor("the cached track", () -> seekBar.getMax() == 6);
        // Three taps make only two downloads, because the second visit to the other day is served
        // from the page's cache.
        assertEquals(downloads + 2, server.getDownloads());

        track.findViewById(R.id.play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        // 650 ms of looper time moves playback to position 3 of the day's track.
        assertEquals(3, seekBar.getProgress());
        track.findViewById(R.id.play_pause).performClick();

        track.findViewById(R.id.baidumap_tarck_share).performClick();
        // In the share menu, item 0 shares a snapshot, item 1 deletes the day last tapped and item
        // 2 deletes every day.
        pickListItem(0);
        waitFor("the share screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent shareIntent = shadowOf(activity).getNextStartedActivity();
        Uri snapshot = shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(snapshot.getPath()).length() > 0);
        TrackShareActivity share = Robolectric.buildActivity(TrackShareActivity.class, shareIntent).setup().get();
        ViewGroup shareRoot = (ViewGroup) ((ViewGroup) share.findViewById(android.R.id.content)).getChildAt(0);
        ((Button) shareRoot.getChildAt(1)).performClick();
        // The share screen's second child sends a chooser that wraps the same snapshot Uri.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(snapshot, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        // Delete the day last tapped, then a failed delete-all on a dropped connection, then delete all
        track.findViewById(R.id.baidumap_tarck_share).performClick();
        pickListItem(1);
        confirm();
        waitFor("the deleted day", () -> marked.size() == 1);
        assertEquals(activity.getString(R.string.delete_gps_success), ShadowToast.getTextOfLatestToast());

        server.setStalled(true);
        track.findViewById(R.id.baidumap_tarck_share).performClick();
        pickListItem(2);
        confirm();
        // The stalled server holds the delete-all request. Once it has been counted, the dropped
        // connections make the delete fail, and the marked days stay as they were.
        int asked = server.getRequests();
        server.dropConnections();
        waitFor("the failure", () -> activity.getString(R.string.delete_gps_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(asked > 0);
        assertEquals(1, marked.size());
        server.setStalled(false);
        // Three seconds of looper time let the socket reconnect, and the retry waits for state 2
        // before it is sent.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        waitFor("the reconnection", () -> WebSocketUtil.getConnState() == 2);
        track.findViewById(R.id.baidumap_tarck_share).performClick();
        pickListItem(2);
        confirm();
        waitFor("every day deleted", marked::isEmpty);
        assertEquals(activity.getString(R.string.delete_gps_success), ShadowToast.getTextOfLatestToast());
    }

    /** Picks a bonded device in the device picker. */
    private static void pickDevice(String sn) {
        // This relies on the picker listing devices in the same order as the client's device list,
        // so a list index doubles as the dialog position.
        List<com.car.cloud.DeviceInfo> devices = CloudManager.getCloudClient().getDeviceInfoList();
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).sn.equals(sn)) {
                pickListItem(i);
            }
        }
    }

    @Test
    public void drivingScore() throws Exception {
        VendorServers vendor = VendorServers.start();
        signInWithDevice("u_score", "SNS1");
        // Only serials in scoredDevices get a score from the vendor stub; SNS2 is never added.
        vendor.scoredDevices.add("SNS1");
        DriverScoreView score = open(new DriverScoreView(activity));
        WebView web = score.findViewById(R.id.driver_score_webview);
        waitFor("the score page", () -> web.getVisibility() == View.VISIBLE);
        assertEquals("http://api.scoreservice.example/report/YOUR_BRAND_ID/score.html?terminalId=SNS1",
                shadowOf(web).getLastLoadedUrl());
        // The first score request carries the serial in x-imei and "rvm" in x-from.
        assertEquals("SNS1", vendor.scoreRequests.get(0).get("x-imei"));
        assertEquals("rvm", vendor.scoreRequests.get(0).get("x-from"));

        server.addDevice("SNS2", "Car SNS2", 22.5, 114.0);
        server.bond("u_score", "SNS2");
        // The test waits until the client lists both devices, so the picker opened next includes
        // SNS2.
        waitFor("the second device", () -> CloudManager.getCloudClient().getDeviceInfoList().size() == 2);
        score.onOptionsItemSelected(new RoboMenuItem(R.id.driver_score_device));
        pickDevice("SNS2");
        TextView empty = score.findViewById(R.id.no_driver_score);
        // SNS2 has no score, so the page shows the no-score text and hides the web view.
        waitFor("the no-score text", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, web.getVisibility());
    }

    private static void answerPay() {
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
        idle();
    }

    @Test
    public void dataCardShop() throws Exception {
        VendorServers vendor = VendorServers.start();
        signInWithDevice("u_shop", "SNG1");
        GoodsWebView shop = open(new GoodsWebView(activity));
        WebView web = shop.findViewById(R.id.webview);
        assertEquals("http://web.goods-portal.example/goods/datacard.html", shadowOf(web).getLastLoadedUrl());
        // The portal's links stay in the shop; a page elsewhere that names the portal opens outside it and its bridge
        String plans = "http://web.goods-portal.example/goods/plans.html", elsewhere = "http://pages.example/web.goods-portal.example/offer";
        // A link inside the portal loads in the shop's web view. A link on another host that only
        // names the portal in its path is started as an outside activity.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, plans);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, elsewhere);
        assertEquals(plans, shadowOf(web).getLastLoadedUrl());
        assertEquals(elsewhere, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // The page's script: the device from the bridge, an order for it, then pay
        GoodsWebView.JsBridge bridge = (GoodsWebView.JsBridge) shadowOf(web).getJavascriptInterface("CarAssist");
        JSONObject info = new JSONObject(bridge.getCloudInfo());
        assertEquals("SNG1", info.getString("device_serial"));
        assertEquals("u_shop", info.getString("user_unionid"));
        String order;
        try (InputStream in = new URL("http://web.goods-portal.example/goods/order?serial=SNG1&plan=1G").openStream()) {
            order = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        bridge.pay(order);
        answerPay();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("自动重试"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        answerPay();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("支付出错(-1)"));
        // After the second failure the error dialog shows -1, and no further pay screen is
        // started.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        WeChatStandIn.setPayAnswer(0);
        try {
            bridge.pay(order);
            answerPay();
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("支付成功"));
        } finally {
            WeChatStandIn.setPayAnswer(-1);
        }

        // The hourly usage check warns for each warning state
        ((ViewGroup) activity.findViewById(R.id.content_page)).removeAllViews();
        DataCardManager.init(activity);
        // A zero delay starts the checks at once; after that, each hour of looper time brings one
        // more check.
        DataCardManager.getInstance().queryDelayed(0);
        // Each row holds the usage, an expired flag and the expected warning. 950 warns the data
        // will run out, 1024 that it has run out, and 10 with the flag set that the card has
        // expired.
        int[][] cards = {{950, 0, R.string.data_usage_will_out}, {1024, 0, R.string.data_usage_was_out}, {10, 1, R.string.data_card_expired}};
        for (int[] card : cards) {
            vendor.setDataCard("SNG1", card[0], card[1] == 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
            // The warning names the device "Car SNG1" and ends with the recharge request.
            String expected = activity.getString(card[2], "Car SNG1") + activity.getString(R.string.ask_to_recharge);
            waitFor("the warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && expected.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        }
        // Releasing the manager stops its hourly checks once the test is done.
        DataCardManager.getInstance().release();
    }

    @Test
    public void settingsPages() throws Exception {
        VendorServers vendor = VendorServers.start();
        Context app = RuntimeEnvironment.getApplication();
        // Without a signed-in user, the feedback screen finishes at once and shows the sign-in
        // toast.
        assertTrue(Robolectric.buildActivity(SuggestActivity.class).setup().get().isFinishing());
        assertEquals(app.getString(R.string.setting_suggest_need_login), ShadowToast.getTextOfLatestToast());
        TestUtil.signIn("u_settings", "Tester");
        SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) suggest.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("The track map is great");
        form.getChildAt(1).performClick();
        waitFor("the sent feedback", suggest::isFinishing);
        // The vendor stub records the signed-in uid and the typed text as the feedback.
        assertEquals("u_settings", vendor.feedback.get(0).get("uid"));
        assertEquals("The track map is great", vendor.feedback.get(0).get("content"));

        vendor.setLatestVersion(1, "1.0");
        UpgradeChecker.getInstance().checkUpgrade(true, true);
        // Latest version 1 ("1.0") gives the up-to-date toast; version 2 ("1.1") below posts an
        // upgrade notification that links to the 1.1 download.
        waitFor("the check", () -> app.getString(R.string.upgrade_latest).equals(ShadowToast.getTextOfLatestToast()));
        vendor.setLatestVersion(2, "1.1");
        UpgradeChecker.getInstance().checkUpgrade(true, true);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the offer", () -> shadowOf(notifications).getNotification(UpgradeChecker.NOTIFICATION_ID) != null);
        Notification offer = shadowOf(notifications).getNotification(UpgradeChecker.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.upgrade_new_version, "1.1"), shadowOf(offer).getContentTitle().toString());
        assertEquals("http://dl.vendor.example/upgrade/CarControl-1.1.apk",
                shadowOf(offer.contentIntent).getSavedIntent().getDataString());

        FAQsActivity faqs = Robolectric.buildActivity(FAQsActivity.class).setup().get();
        assertEquals("http://help.dashcam.example/faq.html?from=android",
                shadowOf((WebView) faqs.findViewById(R.id.faqs_webview)).getLastLoadedUrl());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The About text is the title followed by " 1.0".
        assertEquals(app.getString(R.string.title_about) + " 1.0", ((TextView) about.findViewById(R.id.app_about_detail)).getText());
        about.findViewById(R.id.setting_share).performClick();
        assertEquals(View.VISIBLE, about.findViewById(R.id.share_view).getVisibility());
        // Shares are counted first, so the index picks out the request sent by this click.
        int shared = TestUtil.wechatShares().size();
        about.findViewById(R.id.setting_weixin_send).performClick();
        SendMessageToWX.Req req = TestUtil.<SendMessageToWX.Req>wechatShares().get(shared);
        assertEquals(app.getString(R.string.app_name), req.message.title);
        assertEquals("http://portal.example/index.html",
                ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // Back first closes the open share panel rather than finishing the screen.
        about.onBackPressed();
        assertEquals(View.GONE, about.findViewById(R.id.share_view).getVisibility());
        assertFalse(about.isFinishing());
    }
}
