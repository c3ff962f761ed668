/*
 * Tests the cloud tab as the main activity hosts it, against a local cloud server. It covers the
 * home state through sign-in, connection drops and a duplicate login; each entry opening its page
 * and back closing it; the device list and bonding by typed or scanned serial; pickup link
 * sharing; and settings. `signInWithDevice` creates the server and a device, signs in, bonds, and
 * waits until that device is current. `launch` makes the service bindable, turns the tab guides
 * off, starts the activity and switches to the cloud tab. UI steps go through `tap` and `back`,
 * which call `settle` to drain the main looper. tearDown disconnects the shared `WebSocketUtil`
 * instance.
 */
package com.car.control.cloud;

import static com.car.control.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.TextureMapView;
import com.car.cloud.WebSocketUtil;
import com.car.control.CarControlActivity;
import com.car.control.IPagerView;
import com.car.control.LoginActivity;
import com.car.control.PagerTabs;
import com.car.control.R;
import com.car.control.TestUtil;
import com.car.control.monitor.MonitorView;
import com.car.stubs.cloud.CloudServer;
import com.car.stubs.vendor.VendorServers;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.net.URI;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The cloud tab as the main screen hosts it, and the pages that go through it. */
@RunWith(RobolectricTestRunner.class)
public class CarCloudViewTest {
    /**
     * Set by `signInWithDevice`. The settings test never calls it, so the field stays null there.
     */
    private CloudServer server;
    private CarControlActivity activity;
    private CarCloudView cloud;

    @After
    public void tearDown() throws Exception {
        WebSocketUtil.getInstance().disconnect();
    }

    /**
     * Signs in before bonding. The wait makes sure the client has seen the bond and made `sn`
     * current before callers go on.
     */
    private CarCloudService signInWithDevice(String uid, String sn) throws Exception {
        server = TestUtil.cloud();
        server.addDevice(sn, "Car " + sn, 22.54, 114.05);
        CarCloudService service = TestUtil.signIn(uid, "Driver");
        server.bond(uid, sn);
        waitFor("the bonded device", () -> sn.equals(CloudManager.getCurrentSn()));
        return service;
    }

    /**
     * Starts the main screen as Android does and opens the cloud tab. Robolectric's bindService hands
     * over no binder unless told which, so the running service's own binder is registered.
     */
    private void launch(CarCloudService service) {
        TestUtil.makeBindable(service);
        // Writes false for the four guide keys, key_car_cling to key_cloud_cling, so no guide
        // overlay covers the tabs. The settings test later shows that true means a guide is shown.
        SharedPreferences.Editor guides = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String tab : new String[] {"car", "preview", "phone", "cloud"}) guides.putBoolean("key_" + tab + "_cling", false);
        // `commit` writes synchronously, so the values are in place before the activity reads
        // them.
        guides.commit();
        activity = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        ((RadioGroup) activity.findViewById(R.id.tab_bar)).check(R.id.cloud);
        // The cloud view is the child of `content_page` at its pager's index.
        cloud = (CarCloudView) ((ViewGroup) activity.findViewById(R.id.content_page)).getChildAt(PagerTabs.indexOfPager(R.id.cloud));
        settle();
    }

    /**
     * Runs the posted work. BaseCloudView animates the window's root view; Robolectric's animation
     * runner sizes an animation by the view's parent, which for the root view is no View (Android
     * never does that for the root), so the root's animation is sized before each task.
     */
    private void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        View root = activity.getWindow().getDecorView();
        // Each pass initialises a new root animation before running one task, because any task can
        // start another. The loop ends only when the looper is idle after that check.
        while (true) {
            Animation animation = root.getAnimation();
            if (animation != null && !animation.isInitialized()) {
                animation.initialize(root.getWidth(), root.getHeight(), root.getWidth(), root.getHeight());
            }
            if (looper.isIdle()) {
                break;
            }
            looper.runOneTask();
        }
    }

    private void tap(int id) {
        cloud.findViewById(id).performClick();
        settle();
    }

    private void back() {
        activity.onBackPressed();
        settle();
    }

    private String text(int id) {
        return ((TextView) cloud.findViewById(id)).getText().toString();
    }

    /**
     * The online-count text formatted with `count`, for comparison with the label.
     */
    private String online(int count) {
        return activity.getString(R.string.setting_cloud_number_online, count);
    }

    @Test
    public void homeFollowsTheAccountAndDevices() throws Exception {
        CarCloudService service = signInWithDevice("u_home", "SNH1");
        server.addDevice("SNH2", "Car SNH2", 22.5, 114.0);
        server.bond("u_home", "SNH2");
        // An unread notice: the hint names the menu item that opens the notices
        server.sendFromDevice("SNH1", "u_home", "system", "New firmware");
        waitFor("the notice", () -> TestUtil.notices(CloudEventHub.NOTICE_SYSTEM) == 1);
        launch(service);
        // The toast shown at launch names the notification menu item.
        assertEquals(activity.getString(R.string.menu_notification), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, cloud.findViewById(R.id.no_login).getVisibility());
        assertEquals("Driver", text(R.id.user_name));
        assertEquals(activity.getString(R.string.login_online), text(R.id.login_status));
        assertNotNull(((ImageView) cloud.findViewById(R.id.head_img)).getDrawable());
        waitFor("both devices", () -> CloudManager.getCloudClient().getDeviceInfoList().size() == 2);
        // After a drop the app logs in again and keeps its bond list; the cloud tells it who is online
        server.dropConnections();
        // State 0 after the drop. The test waits for it before counting anything as reconnected.
        waitFor("the drop", () -> WebSocketUtil.getConnState() == 0);
        // Three seconds of main-looper time pass, letting delayed work posted there run before the
        // online count is checked.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        waitFor("two online", () -> online(2).equals(text(R.id.device_count)));
        // Taking SNH2 offline turns the count from 2 to 1.
        server.setOnline("SNH2", 0);
        waitFor("one online", () -> online(1).equals(text(R.id.device_count)));
        // The hidden monitor tab heard of each change but leaves the title alone
        assertEquals(activity.getString(R.string.tab_cloud), activity.getActionBar().getTitle());

        // The same account signs in on another phone: the server logs this one out
        String login = "userlogin:1" + new JSONObject().put("uid", "u_home").put("h", CloudServer.hash("u_home", "carcloud-login-v1"));
        WebSocketClient other = new WebSocketClient(new URI(CarCloudService.CLOUD_SERVER)) {
            @Override public void onOpen(ServerHandshake h) { send(login); }
            @Override public void onMessage(String message) {}
            @Override public void onClose(int code, String reason, boolean remote) {}
            @Override public void onError(Exception ex) {}
        };
        // `connectBlocking` returns once the socket is open, and `onOpen` then sends the login.
        other.connectBlocking();
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Closed once the dialog shows; only this phone's reaction is checked.
        other.close();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_cloud_duplicate_login), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.logout), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The positive button starts `LoginActivity` with `auto_login` true.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent relogin = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), relogin.getComponent().getClassName());
        assertTrue(relogin.getBooleanExtra("auto_login", false));

        // Signed out: the WeChat button signs in anew and closes the main screen
        assertEquals(View.VISIBLE, cloud.findViewById(R.id.no_login).getVisibility());
        assertEquals(View.GONE, cloud.findViewById(R.id.logined).getVisibility());
        tap(R.id.login_weixi);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Signing in anew from the tab finishes the main screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void everyEntryOpensItsPageAndBackClosesIt() throws Exception {
        // Started before sign-in so the data-card state exists when the usage check runs at
        // launch.
        VendorServers vendor = VendorServers.start();
        CarCloudService service = signInWithDevice("u_entries", "SNE1");
        server.sendFromDevice("SNE1", "u_entries", "alarm", new JSONObject().put("alarmType", 1).toString());
        vendor.setDataCard("SNE1", 1024, false);
        launch(service);
        // The usage check at start warns of the used-up card
        String warning = activity.getString(R.string.data_usage_was_out, "Car SNE1") + activity.getString(R.string.ask_to_recharge);
        waitFor("the warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && warning.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // Kept for the end, when its positive button is pressed over another page.
        AlertDialog usage = ShadowAlertDialog.getLatestAlertDialog();
        // A text from the car lights the chat dot until the chat is opened
        server.sendFromDevice("SNE1", "u_entries", "text", "Parked");
        View chatDot = cloud.findViewById(R.id.chat_notify_red);
        waitFor("the chat dot", () -> chatDot.getVisibility() == View.VISIBLE);
        // `entries` and `pages` are aligned by index: entry i must open `pages[i]`. For example,
        // `navi` opens `SettingView` and `datacard_manager` opens `GoodsWebView`.
        int[] entries = {R.id.device, R.id.monitor, R.id.track, R.id.pickup, R.id.drive_score, R.id.datacard_manager,
                R.id.navi, R.id.message, R.id.navi_appointment};
        Class<?>[] pages = {DeviceView.class, MonitorView.class, TrackView.class, PickUpView.class, DriverScoreView.class,
                GoodsWebView.class, SettingView.class, MessageView.class, AppointmentView.class};
        for (int i = 0; i < entries.length; i++) {
            tap(entries[i]);
            IPagerView page = cloud.getCurPagerView();
            assertEquals(pages[i], page.getClass());
            assertEquals(View.VISIBLE, page.getVisibility());
            if (page instanceof MessageView) {
                // Opening the chat clears the dot.
                assertEquals(View.GONE, chatDot.getVisibility());
                // A text that arrives while the chat is open shows in it, already read
                ListView chat = (ListView) ((ViewGroup) ((ViewGroup) page).getChildAt(0)).getChildAt(0);
                server.sendFromDevice("SNE1", "u_entries", "text", "On the way");
                // Two rows: "Parked" and "On the way".
                waitFor("the new text", () -> chat.getCount() == 2);
                assertEquals(0, TestUtil.notices(CloudEventHub.NOTICE_CHAT));
            }
            if (page instanceof TrackView) {
                // With no day picked the car's live position shows
                List<Overlay> overlays = ((TextureMapView) page.findViewById(R.id.baidumap_tarck_bmapView)).getMap().getOverlays();
                // Waits for a marker among the map's overlays.
                waitFor("the live car", () -> overlays.stream().anyMatch(o -> o instanceof Marker));
            }
            if (page instanceof MonitorView) {
                // Resumed as it opens, the monitor page lists the device's alarms
                ListView alarms = page.findViewById(R.id.monitor_itemlist);
                // One alarm, the one sent before launch.
                waitFor("the alarm", () -> alarms.getAdapter() != null && alarms.getAdapter().getCount() == 1);
            }
            back();
            assertNull(cloud.getCurPagerView());
            // After back the page is left INVISIBLE, not GONE.
            assertEquals(View.INVISIBLE, page.getVisibility());
        }

        // A scanned code, a link or a plain serial, reaches the device page, which bonds the camera it names
        server.addDevice("SNE2", "Car SNE2", 22.5, 114.0);
        tap(R.id.device);
        cloud.getCurPagerView().findViewById(R.id.scan).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
        // `receiveResult` delivers a scan result as if from the capture activity. This one is a
        // link naming SNE2.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "http://qr.example/bond?sn=SNE2&online=1"));
        waitFor("the bond", () -> server.isBonded("u_entries", "SNE2"));
        server.addDevice("SNE4", "Car SNE4", 22.5, 114.0);
        // A bare serial is accepted as well as a link.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "SNE4"));
        waitFor("the bond of a plain serial", () -> server.isBonded("u_entries", "SNE4"));
        // SNE3 was never added to the server and its link says online=0. This result ends in the
        // offline dialog, not a bond.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "http://qr.example/bond?sn=SNE3&online=0"));
        assertEquals(activity.getString(R.string.device_offline), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        back();

        // "recharge now" opens the shop in the cloud tab, over the page open there
        tap(R.id.navi);
        ((RadioGroup) activity.findViewById(R.id.tab_bar)).check(R.id.phone_files);
        // The usage dialog kept from launch.
        usage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The cloud tab is shown again with the shop on top.
        assertEquals(View.VISIBLE, cloud.getVisibility());
        assertEquals(GoodsWebView.class, cloud.getCurPagerView().getClass());
        assertEquals(View.VISIBLE, cloud.getCurPagerView().getVisibility());
        // titled as when the entry is tapped, with the up arrow
        ActionBar bar = activity.getActionBar();
        // The action bar title is its custom view's text.
        assertEquals(activity.getString(R.string.datacard_fragment), ((TextView) bar.getCustomView()).getText());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    /**
     * Types `text`, presses the add button beside the field, and waits for `toast` when one is
     * given. With null, the caller waits for something else.
     */
    private static void bond(EditText serial, String text, String toast) throws Exception {
        serial.setText(text);
        ((View) serial.getParent()).findViewById(R.id.add_device).performClick();
        if (toast != null) waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void myDevicesListsSelectsAndBondsByTypedSerial() throws Exception {
        CarCloudService service = signInWithDevice("u_dev", "SNA1");
        for (String sn : new String[] {"SNB1", "SNC1", "SNE1"}) server.addDevice(sn, sn, 31.2, 121.4);
        server.setOnline("SNE1", 0);
        server.bond("u_dev", "SNB1");
        waitFor("both devices", () -> CloudManager.getCloudClient().getDeviceInfoList().size() == 2);
        // A local name for SNA1, stored under its serial in the default preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("SNA1", "My car").commit();
        launch(service);
        tap(R.id.device);
        DeviceView page = (DeviceView) cloud.getCurPagerView();
        ListView list = page.findViewById(R.id.device_list);
        // The bonded cameras with their names and states, as the cloud reports them; the current one,
        // the first until another is picked, is checked
        server.setOnline("SNA1", 1);
        server.setOnline("SNB1", 0);
        // Row order is not assumed, so both rows are compared as a set.
        waitFor("the states", () -> list.getCount() == 2 && List.of(CloudPagesTest.row(list, 0), CloudPagesTest.row(list, 1))
                .containsAll(List.of("My car (Online)", "SNB1 (Offline)")));
        // Before any pick, row 0 is checked.
        assertTrue(((CheckedTextView) list.getAdapter().getView(0, null, list)).isChecked());
        list.performItemClick(null, 1, 1);
        // The current serial is whichever device row 1 shows.
        assertEquals(CloudPagesTest.row(list, 1).startsWith("My car") ? "SNA1" : "SNB1", CloudManager.getCurrentSn());
        assertTrue(((CheckedTextView) list.getAdapter().getView(1, null, list)).isChecked());

        EditText serial = page.findViewById(R.id.device_adit);
        bond(serial, "", "Please enter a serial number");
        // Lower-case "sna1" matches the bonded SNA1.
        bond(serial, "sna1", "This device is already bound");
        bond(serial, "nope", "Device not found");
        // SNE1 exists but is offline, so the offline dialog follows instead of a toast.
        bond(serial, "sne1", null);
        waitFor("the offline dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Device Offline", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        bond(serial, "snc1", "Bind request sent");
        // After a sent request the field is cleared and the list grows to 3.
        assertEquals("", serial.getText().toString());
        waitFor("the new device", () -> list.getCount() == 3);
    }

    @Test
    public void pickupSharesATokenLinkFromTheDevice() throws Exception {
        launch(signInWithDevice("u_pickup", "SNP1"));
        tap(R.id.pickup);
        PickUpView pickup = (PickUpView) cloud.getCurPagerView();
        // The share count before this test's shares.
        int shared = TestUtil.<SendMessageToWX.Req>wechatShares().size();
        pickup.findViewById(R.id.weixin_send).performClick();
        waitFor("the WeChat share", () -> TestUtil.wechatShares().size() == shared + 1);
        List<SendMessageToWX.Req> shares = TestUtil.wechatShares();
        String link = ((WXWebpageObject) shares.get(shared).message.mediaObject).webpageUrl;
        // The link ends in a token of 16 word characters.
        assertTrue(link, link.matches("http://share\\.vendor\\.example/pickup\\.html\\?token=\\w{16}"));

        // `buttons` and `actions` are aligned by index. Button 0 targets a QQ package, button 1
        // carries the text in `sms_body`, and button 2's chooser wraps the send intent.
        int[] buttons = {R.id.qq_friend_send, R.id.short_msg_send, R.id.other_send};
        String[] actions = {Intent.ACTION_SEND, Intent.ACTION_VIEW, Intent.ACTION_CHOOSER};
        for (int i = 0; i < buttons.length; i++) {
            // Drains intents already queued so the next read sees this button's intent.
            while (shadowOf(activity).getNextStartedActivity() != null) {
                // the WeChat stand-in's answer and earlier shares
            }
            pickup.findViewById(buttons[i]).performClick();
            waitFor("the share", () -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals(actions[i], share.getAction());
            if (i == 0) assertEquals("com.tencent.mobileqq", share.getComponent().getPackageName());
            if (i == 2) share = share.getParcelableExtra(Intent.EXTRA_INTENT);
            String body = i == 1 ? share.getStringExtra("sms_body") : share.getStringExtra(Intent.EXTRA_TEXT);
            // Each share carries a token that differs from the one in the WeChat link.
            assertTrue(body, body.matches(".*pickup\\.html\\?token=\\w{16}") && !body.endsWith(link.substring(link.length() - 16)));
        }

        // An offline camera gives no token
        server.setOnline("SNP1", 0);
        pickup.findViewById(R.id.weixin_send).performClick();
        waitFor("the refusal", () -> ShadowLog.getLogsForTag("CarSvc_PickUpView").stream().anyMatch(l -> l.msg.endsWith("ret=5")));
        assertEquals(shared + 1, TestUtil.wechatShares().size());

        // A headless camera is refused by the page and by the cloud home, which hides the entry
        server.setFlags("SNP1", 2);
        server.bond("u_pickup", "SNP1");
        waitFor("the flags", () -> CloudManager.getCurrentDevice().flags == 2);
        pickup.findViewById(R.id.other_send).performClick();
        assertEquals(activity.getString(R.string.notsupported), ShadowToast.getTextOfLatestToast());
        pickup.findViewById(R.id.cancel_send).performClick();
        settle();
        assertNull(cloud.getCurPagerView());
        // The home hides the pickup entry.
        assertEquals(View.GONE, cloud.findViewById(R.id.pickup).getVisibility());
        tap(R.id.pickup);
        assertNull(cloud.getCurPagerView());
        // Tapping the hidden entry opens no page and starts nothing.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void settingsSaveChoicesAndShowTheGuidesAgain() throws Exception {
        // Launched with a bare service and no sign-in; the settings page needs no account.
        launch(Robolectric.setupService(CarCloudService.class));
        tap(R.id.navi);
        SettingView settings = (SettingView) cloud.getCurPagerView();
        int[] rows = {R.id.capture_cam, R.id.map_select};
        for (int row : rows) {
            settings.findViewById(row).performClick();
            ListView options = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
            // The capture-camera row picks option 3; the map row picks option 1.
            options.performItemClick(null, row == R.id.capture_cam ? 3 : 1, 0);
        }
        // Option 3 is stored as camid 4.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(activity).getInt("camid", 0));
        assertEquals(activity.getString(R.string.capture_cam_inside), ((TextView) settings.findViewById(R.id.capture_cam_value)).getText());
        assertTrue(MapTrackView.isGoogleMap(activity));
        // A new `SettingView` reads the saved choice back.
        assertEquals(activity.getString(R.string.capture_cam_inside), ((TextView) new SettingView(activity).findViewById(R.id.capture_cam_value)).getText());

        // "Show again" closes the page, shows the cloud guide, and sets key_preview_cling to true.
        settings.findViewById(R.id.tip_again).performClick();
        settle();
        assertNull(cloud.getCurPagerView());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cloud_cling).getVisibility());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("key_preview_cling", false));
        // Back hides the guide without finishing the activity.
        back();
        assertEquals(View.GONE, activity.findViewById(R.id.cloud_cling).getVisibility());
        assertTrue(!activity.isFinishing());
        ((RadioGroup) activity.findViewById(R.id.tab_bar)).check(R.id.camera_preview);
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_cling).getVisibility());
    }
}
