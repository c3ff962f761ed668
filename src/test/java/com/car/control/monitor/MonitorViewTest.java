/*
 * Drives MonitorView against a CloudServer from TestUtil, after binding devices to a user and
 * signing that user in. The tests cover four areas: the alarm list loading a second page, opening
 * an alarm, and select-all delete; remote photo and video capture with their progress dialog, a
 * failure after dropped connections, and the offline dialog; the track marker following the chosen
 * device, plus the live preview intent; and the notify dot tied to CloudEventHub's monitor notice
 * count. Teardown destroys the monitor and disconnects the shared WebSocketUtil, so no socket
 * stays open into the next test.
 */
package com.car.control.monitor;

import static com.car.control.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.TextureMapView;
import com.car.cloud.DeviceInfo;
import com.car.cloud.WebSocketUtil;
import com.car.control.NotifyRadioButton;
import com.car.control.R;
import com.car.control.TestUtil;
import com.car.control.browser.VideoActivity;
import com.car.control.cloud.CloudEventHub;
import com.car.control.cloud.CloudManager;
import com.car.stubs.cloud.CloudServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MonitorViewTest {
    private Activity host;
    private MonitorView monitor;

    @After
    public void tearDown() {
        // monitor is null when a test fails before openMonitor.
        if (monitor != null) monitor.onDestroy();
        WebSocketUtil.getInstance().disconnect();
    }

    /**
     * Bonds each serial to the user, signs in with the uid as both arguments, and waits until the
     * client lists exactly that many devices. It returns the server so tests can steer it further.
     */
    private static CloudServer signIn(String uid, String... sns) throws Exception {
        CloudServer server = TestUtil.cloud();
        for (String sn : sns) server.bond(uid, sn);
        TestUtil.signIn(uid, uid);
        waitFor(() -> CloudManager.getCloudClient().getDeviceInfoList().size() == sns.length);
        return server;
    }

    /** Opens the monitor as CarCloudView does; its host resumes it. */
    private void openMonitor() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        monitor = TestUtil.open(host, new MonitorView(host));
        monitor.setVisibility(View.VISIBLE);
        monitor.onResume();
    }

    /**
     * Builds the JSON body of an alarm message; the tests pass time in seconds.
     */
    private static String alarm(long time, int type) throws Exception {
        return new JSONObject().put("time", time).put("alarmType", type).toString();
    }


    @Test
    public void alarmsPageSelectDeleteAndOpen() throws Exception {
        CloudServer server = TestUtil.cloud();
        server.addDevice("SNL1", "L", 31.2, 121.4);
        // Sixty alarms, one second apart and all of type 1, are queued before the user signs in.
        for (int i = 0; i < 60; i++) server.sendFromDevice("SNL1", "u_alarms", "alarm", alarm(1700000000 + i, 1));
        signIn("u_alarms", "SNL1");
        // Waiting until the cloud holds all 60 means the monitor's first page opens full.
        waitFor(() -> CloudManager.getCloudClient().queryAlarms("SNL1", -1, 100, "alarm").size() == 60);
        openMonitor();
        ListView list = monitor.findViewById(R.id.monitor_itemlist);
        AlarmListAdapter adapter = (AlarmListAdapter) list.getAdapter();
        // The first page holds 50 rows, newest first, so row 0 carries the base time plus 59.
        assertEquals(50, adapter.getCount());
        assertEquals(1700000059, adapter.getItems().get(0).time);
        // Selecting the last row and laying out lets the list reach its end. The 600 ms idle lets
        // the next page load, bringing the count to 60 with the oldest alarm last.
        list.setSelection(49);
        TestUtil.layout(monitor.getRootView());
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(60, adapter.getCount());
        assertEquals(1700000000, adapter.getItems().get(59).time);

        // A row click opens AlarmDetailActivity and passes the row's id as key_msg_id.
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(AlarmDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(adapter.getItems().get(0).id, detail.getLongExtra("key_msg_id", -1));

        // A long click enters select mode; message_select then selects every row, and
        // message_delete empties both the list and the cloud's copy.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertTrue(adapter.isSelectMode());
        RoboMenu menu = new RoboMenu(host);
        monitor.onCreateOptionsMenu(host.getMenuInflater(), menu);
        monitor.onOptionsItemSelected(menu.findItem(R.id.message_select));
        assertTrue(adapter.isAllSelected());
        monitor.onOptionsItemSelected(menu.findItem(R.id.message_delete));
        assertEquals(0, adapter.getCount());
        assertEquals(0, CloudManager.getCloudClient().queryAlarms("SNL1", -1, 100, "alarm").size());
    }

    @Test
    public void remotePhotoFollowsProgressAndOpensTheAlarm() throws Exception {
        // The device must exist before signIn can bind it.
        TestUtil.cloud().addDevice("SNR1", "R", 31.2, 121.4);
        CloudServer server = signIn("u_photo", "SNR1");
        openMonitor();
        // The photo button shows a progress dialog first. Once the "Photo captured" toast appears,
        // the dialog is closed and its last message shows 100%.
        monitor.findViewById(R.id.monitor_image).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> "Photo captured".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
        assertEquals("Uploading photo 100%...", shadowOf((android.app.ProgressDialog) progress).getMessage().toString());
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(AlarmDetailActivity.class.getName(), intent.getComponent().getClassName());

        // On the detail page, child 0 holds the text, child 2 is shown for a photo, and child 3,
        // the VideoView used for video below, stays hidden.
        AlarmDetailActivity detail = Robolectric.buildActivity(AlarmDetailActivity.class, intent).setup().get();
        ViewGroup page = (ViewGroup) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Photo captured, tap for Detail", ((TextView) page.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, page.getChildAt(2).getVisibility());
        assertEquals(View.GONE, page.getChildAt(3).getVisibility());
        // The cloud serves the picture that the capture made
        long id = intent.getLongExtra("key_msg_id", -1);
        // The alarm's content carries the picture's url, and fetching it must return HTTP 200.
        String photo = new JSONObject(CloudManager.getCloudClient().getMessage(id).content).getString("url");
        assertEquals(200, status(photo));

        monitor.findViewById(R.id.monitor_video).performClick();
        waitFor(() -> "Video recorded".equals(ShadowToast.getTextOfLatestToast()));
        detail = Robolectric.buildActivity(AlarmDetailActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        page = (ViewGroup) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(200, status(shadowOf((VideoView) page.getChildAt(3)).getVideoURIString()));

        // A stalled server lets the capture request arrive without an answer. Dropping the
        // connections before un-stalling makes the capture end with "Capture failed".
        server.setStalled(true);
        int before = server.getRequests();
        monitor.findViewById(R.id.monitor_video).performClick();
        waitFor(() -> server.getRequests() > before);
        server.dropConnections();
        server.setStalled(false);
        waitFor(() -> "Capture failed".equals(ShadowToast.getTextOfLatestToast()));

        // Advancing the main looper three seconds runs tasks posted with delays up to then, before
        // the socket state is polled.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        waitFor(() -> WebSocketUtil.getConnState() == 2);
        // Once the cloud marks SNR1 offline, a video click shows the "Device Offline" dialog
        // instead of starting a capture.
        server.setOnline("SNR1", 0);
        waitFor(() -> CloudManager.getCurrentDevice().online == 0);
        monitor.findViewById(R.id.monitor_video).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Device Offline", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * Returns the HTTP status code and disconnects even when reading the code throws.
     */
    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private Marker car() {
        BaiduMap map = ((TextureMapView) monitor.findViewById(R.id.baidumap_tarck_bmapView)).getMap();
        for (Overlay o : map.getOverlays()) if (o instanceof Marker) return (Marker) o;
        return null;
    }

    @Test
    public void liveGpsFollowsTheChosenDeviceAndLivePreviewOpens() throws Exception {
        CloudServer server = TestUtil.cloud();
        server.addDevice("SNG1", "G1", 31.2, 121.4);
        server.setFlags("SNG1", 1);
        server.addDevice("SNG2", "G2", 22.5, 114.0);
        signIn("u_gps", "SNG1", "SNG2");
        List<DeviceInfo> devices = CloudManager.getCloudClient().getDeviceInfoList();
        // The client's device order isn't fixed, so g1 is SNG1's index and 1 - g1 is SNG2's.
        int g1 = devices.get(0).sn.equals("SNG1") ? 0 : 1;
        CloudManager.getCloudClient().selectDevice(devices.get(g1));
        openMonitor();
        ((RadioGroup) monitor.findViewById(R.id.monitor_radio_group)).check(R.id.monitor_track);
        TestUtil.layout(monitor.getRootView());
        assertEquals(View.VISIBLE, monitor.findViewById(R.id.monitor_track_container).getVisibility());
        // The marker should land within 0.1 degree of SNG1's latitude 31.2.
        waitFor(() -> car() != null && Math.abs(car().getPosition().latitude - 31.2) < 0.1);

        View live = monitor.findViewById(R.id.monitor_live_preview);
        assertEquals(View.VISIBLE, live.getVisibility());
        live.performClick();
        Intent video = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("p2p://living", video.getData().toString());
        assertEquals("SNG1", video.getStringExtra("key_living_sn"));

        RoboMenu menu = new RoboMenu(host);
        monitor.onCreateOptionsMenu(host.getMenuInflater(), menu);
        monitor.onOptionsItemSelected(menu.findItem(R.id.monitor_device));
        // Picking the other entry in the device dialog switches to SNG2. That hides the live
        // button and moves the marker to 22.5.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1 - g1);
        assertEquals("SNG2", CloudManager.getCurrentSn());
        assertEquals(View.GONE, live.getVisibility());
        waitFor(() -> car() != null && Math.abs(car().getPosition().latitude - 22.5) < 0.1);
    }

    @Test
    public void monitorDotFollowsNewAlarmsUntilOneIsOpened() throws Exception {
        TestUtil.cloud().addDevice("SNN1", "N", 31.2, 121.4);
        CloudServer server = signIn("u_dot", "SNN1");
        openMonitor();
        NotifyRadioButton dot = monitor.findViewById(R.id.monitor_message);
        assertFalse(dot.isNotify());
        // The alarm time is five seconds past now, in seconds.
        server.sendFromDevice("SNN1", "u_dot", "alarm", alarm(System.currentTimeMillis() / 1000 + 5, 0));
        ListView list = monitor.findViewById(R.id.monitor_itemlist);
        waitFor(() -> list.getCount() == 1);
        // One new alarm counts as one monitor notice. The dot lights on the next onResume, not
        // when the alarm arrives.
        assertEquals(1, TestUtil.notices(CloudEventHub.NOTICE_MONITOR));
        monitor.onResume();
        assertTrue(dot.isNotify());
        // Clicking the row clears the dot, and only opening the detail activity brings the notice
        // count back to 0.
        list.performItemClick(null, 0, 0);
        assertFalse(dot.isNotify());
        Robolectric.buildActivity(AlarmDetailActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        assertEquals(0, TestUtil.notices(CloudEventHub.NOTICE_MONITOR));
    }
}
