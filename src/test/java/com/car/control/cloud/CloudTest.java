/*
 * Robolectric tests drive the cloud client against the stub CloudServer from TestUtil.cloud(),
 * covering sign-in, a refused login, logout, bonds, pushed and sent messages, live and daily GPS,
 * and a dropped connection. Each test signs in through CarCloudService, optionally registers the
 * recorder listener, then polls with TestUtil.waitFor until the asynchronous replies land. The
 * recorder fills events and messages, which the assertions read. tearDown resets the server key
 * and disconnects the WebSocketUtil singleton so the next test starts from connection state 0.
 */
package com.car.control.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.car.cloud.AlarmMessage;
import com.car.cloud.CloudClient;
import com.car.cloud.CloudEventListener;
import com.car.cloud.CloudMessage;
import com.car.cloud.ConnectReply;
import com.car.cloud.WebSocketUtil;
import com.car.control.CarControlActivity;
import com.car.control.TestUtil;
import com.car.stubs.cloud.CloudServer;
import com.media.tool.GpsData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds strings such as "login 1" or "SN3A online 0" and raw GpsData objects, so tests can
     * match them with contains or instanceof.
     */
    private final List<Object> events = new ArrayList<>();
    private final List<AlarmMessage> messages = new ArrayList<>();
    private final CloudEventListener recorder = new CloudEventListener() {
        @Override public void onLoginReply(ConnectReply reply) { events.add("login " + reply.result); }
        @Override public void onDeviceOnline(String sn, int online) { events.add(sn + " online " + online); }
        // Pushed AlarmMessages are kept apart from events so tests can count them and replay them
        // into the store.
        @Override public void onNewMessage(AlarmMessage msg) { messages.add(msg); }
        @Override public void onGpsData(String sn, GpsData data) { events.add(data); }
    };

    /**
     * A lambda-friendly form of WebSocketUtil.ReplyCallback; cb wraps it so a test can write its
     * reply handler inline.
     */
    interface Reply {
        void on(int err, JSONObject o, byte[] d);
    }

    private static WebSocketUtil.ReplyCallback cb(Reply r) {
        return new WebSocketUtil.ReplyCallback() {
            @Override public void onReply(int err, JSONObject o, byte[] d) { r.on(err, o, d); }
        };
    }

    @After
    public void tearDown() throws Exception {
        // Restores the key that aWrongHashIsRefusedAndTheConnectionCloses changes, otherwise later
        // logins would be refused.
        TestUtil.cloud().setKey("carcloud-login-v1");
        WebSocketUtil.getInstance().disconnect();
    }

    private void signInWithWeChat(String unionid, String nickname) throws Exception {
        // The recorder is registered before logging in so the login reply itself reaches events.
        Robolectric.setupService(CarCloudService.class).registerListener(recorder);
        TestUtil.logIn(unionid, nickname);
    }

    @Test
    public void weChatSignInLogsTheConnectionIn() throws Exception {
        CloudServer server = TestUtil.cloud();
        signInWithWeChat("u_signin", "Li Lei");

        // Waits for connection state 2 and for the stored nickname, because the login reply and
        // the saved user data arrive at different times.
        TestUtil.waitFor(() -> WebSocketUtil.getConnState() == 2 && CloudManager.getCloudClient().getValue("login_nickname") != null);
        assertEquals("Li Lei", CloudManager.getUserInfo().nickname);
        assertEquals("u_signin", CloudManager.getCloudClient().getSelfId());
        assertEquals("Li Lei", CloudManager.getCloudClient().getValue("login_nickname"));
        assertTrue(server.isOnline("u_signin"));
        // A successful sign-in starts CarControlActivity.
        assertEquals(CarControlActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongHashIsRefusedAndTheConnectionCloses() throws Exception {
        // With the server's key differing from the client's, the login hash does not match, so the
        // reply result is 1 and the socket falls back to state 0.
        TestUtil.cloud().setKey("another-key");
        signInWithWeChat("u_wronghash", "WrongHash");

        TestUtil.waitFor(() -> events.contains("login 1"));
        TestUtil.waitFor(() -> WebSocketUtil.getConnState() == 0);
        assertFalse(TestUtil.cloud().isOnline("u_wronghash"));
    }

    @Test
    public void logoutClearsTheUserItsNoticesAndItsStore() throws Exception {
        // TestUtil.signIn has already logged in, so the recorder added afterwards sees only the
        // pushes that follow.
        CarCloudService service = TestUtil.signIn("u_logout", "Han Meimei");
        service.registerListener(recorder);
        // The pushed text creates an entry under notice key 2, which logout must clear.
        TestUtil.cloud().sendFromDevice("SN2", "u_logout", "text", "unread");
        TestUtil.waitFor(() -> !messages.isEmpty());

        CloudManager.getUserInfo().logout();
        assertTrue(CloudEventHub.getInstance().getNoticeMap().get(2).isEmpty());
        TestUtil.waitFor(() -> WebSocketUtil.getConnState() == 0);
        assertFalse(CloudManager.getUserInfo().isLoggedIn());
        assertNull(CloudManager.getCloudClient());
        // Messages live in a per-user database named cloud_<id>.db, which logout deletes.
        assertFalse(app.getDatabasePath("cloud_u_logout.db").exists());
        // Re-initialising after logout finds no saved user, so the nickname reads back empty.
        CloudManager.init(app);
        assertEquals("", CloudManager.getUserInfo().nickname);
    }

    @Test
    public void bondListOnlineStatesAndBondChanges() throws Exception {
        CloudServer server = TestUtil.cloud();
        // SN3A starts bonded and online, while SN3B exists but is not bonded, so the first device
        // list has one entry.
        server.addDevice("SN3A", "Car A", 31.2, 121.4);
        server.bond("u_bonds", "SN3A");
        server.addDevice("SN3B", "Car B", 31.2, 121.4);
        TestUtil.signIn("u_bonds", "Bonds").registerListener(recorder);
        CloudClient client = CloudManager.getCloudClient();
        TestUtil.waitFor(() -> client.getDeviceInfoList().size() == 1);
        assertEquals("SN3A", CloudManager.getCurrentSn());

        server.setOnline("SN3A", 0);
        TestUtil.waitFor(() -> events.contains("SN3A online 0"));
        assertEquals(0, client.getCurrentDevice().online);

        int[] ret = {-1, -1};
        // -1 marks "no reply yet". The serial is sent in lower case, and the server still records
        // the bond as SN3B.
        WebSocketUtil.getInstance().requestBond("sn3b", "Bonds", cb((err, o, d) -> ret[0] = o.optInt("ret")));
        TestUtil.waitFor(() -> client.getDeviceInfoList().size() == 2 && ret[0] != -1);
        assertEquals(0, ret[0]);
        assertTrue(server.isBonded("u_bonds", "SN3B"));

        // Removing the current device moves the current serial to the one bond that is left, SN3B.
        WebSocketUtil.getInstance().removeBond("SN3A", cb((err, o, d) -> ret[1] = o.optInt("ret")));
        TestUtil.waitFor(() -> client.getDeviceInfoList().size() == 1 && ret[1] != -1);
        assertEquals(0, ret[1]);
        assertFalse(server.isBonded("u_bonds", "SN3A"));
        assertEquals("SN3B", CloudManager.getCurrentSn());
    }

    @Test
    public void pushedMessagesAreStoredAckedCountedAndPaged() throws Exception {
        CloudServer server = TestUtil.cloud();
        server.addDevice("SN4", "Car", 31.2, 121.4);
        server.bond("u_messages", "SN4");
        TestUtil.signIn("u_messages", "Messages").registerListener(recorder);
        long last = 0;
        // Three alarms carry times 100, 200 and 300 in their JSON. last keeps the id of the final
        // one so its ack can be checked.
        for (int t = 100; t <= 300; t += 100) {
            last = server.sendFromDevice("SN4", "u_messages", "alarm", new JSONObject().put("time", t).put("text", "t" + t).toString());
        }
        long text = server.sendFromDevice("SN4", "u_messages", "text", "hello");
        // The text is pushed last, so once it is acked and four messages have arrived, every push
        // has been handled.
        TestUtil.waitFor(() -> server.isAcked(text) && messages.size() == 4);
        assertTrue(server.isAcked(last));

        CloudClient client = CloudManager.getCloudClient();
        // A start of -1 pages from the newest alarm. The result is newest first, so the first page
        // is 300 then 200.
        List<CloudMessage.AlarmMessage> page = client.queryAlarms("SN4", -1, 2, "alarm");
        assertEquals(2, page.size());
        assertEquals(300, page.get(0).time);
        assertEquals(200, page.get(1).time);
        // Passing the last time seen, 200, returns only older alarms: just 100, which ends the
        // paging.
        page = client.queryAlarms("SN4", page.get(1).time, 2, "alarm");
        assertEquals(1, page.size());
        assertEquals(100, page.get(0).time);
        assertTrue(CloudEventHub.getInstance().isAlarmNew(page.get(0)));
        // Notice key 2 holds one SN4 entry, while the three alarms are counted under key 1 below.
        assertEquals(1, CloudEventHub.getInstance().getNoticeMap().get(2).stream().filter(n -> n.sn.equals("SN4")).count());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100));

        // A repeated push is stored once
        ArrayList<AlarmMessage> again = new ArrayList<>();
        // Saving an already stored message again still leaves three alarms for SN4, and notifying
        // it again still leaves three notices.
        again.add(messages.get(0));
        client.saveMessages(again);
        assertEquals(3, client.queryAlarms("SN4", -1, 50, "alarm").size());
        CloudEventHub.getInstance().notifyMessage(messages.get(0));
        assertEquals(3, CloudEventHub.getInstance().getNoticeMap().get(1).stream().filter(n -> n.sn.equals("SN4")).count());

        // 9 marks "no reply yet", since a real ret is expected to be 0 or non-zero.
        int[] rets = {9, 9};
        AlarmMessage ok = new AlarmMessage();
        ok.to = "SN4"; ok.type = "text"; ok.content = "on my way";
        WebSocketUtil.getInstance().sendMsg(ok, cb((err, o, d) -> rets[0] = o.optInt("ret")));
        AlarmMessage refused = new AlarmMessage();
        refused.to = "SN_NOT_MINE"; refused.type = "text"; refused.content = "hi";
        WebSocketUtil.getInstance().sendMsg(refused, cb((err, o, d) -> rets[1] = o.optInt("ret")));
        TestUtil.waitFor(() -> rets[0] != 9 && rets[1] != 9);
        // Only the message to the bonded SN4 reaches the server. The other is still stored
        // locally.
        assertEquals(List.of("on my way"), server.received("SN4"));
        List<CloudMessage.AlarmMessage> texts = client.queryAlarms("SN4", -1, 50, "text");
        assertEquals("on my way", texts.get(0).content);
        assertEquals(0, texts.get(0).state);
        // The send to an unbonded serial is stored with state -1, while the delivered one has
        // state 0.
        assertEquals(-1, client.queryAlarms("SN_NOT_MINE", -1, 50, "text").get(0).state);
    }

    @Test
    public void liveGpsReachesListenersAndADayIsFetchedOnce() throws Exception {
        CloudServer server = TestUtil.cloud();
        server.addDevice("SN5", "Car", 31.2, 121.4);
        // Moves SN5 from its start at 31.2, 121.4 to 31.2001, 121.4001 with altitude 12, which
        // produces the live point checked below.
        server.drive("SN5", new double[] {31.2001, 121.4001, 12});
        server.bond("u_livegps", "SN5");
        TestUtil.signIn("u_livegps", "Live Gps").registerListener(recorder);
        // GPS is pushed only after subscribing. The listener then receives it through onGpsData.
        WebSocketUtil.getInstance().subscribeGps("SN5", 1);
        TestUtil.waitFor(() -> events.stream().anyMatch(e -> e instanceof GpsData));
        GpsData gps = (GpsData) events.stream().filter(e -> e instanceof GpsData).findFirst().get();
        assertEquals(31.2001, gps.latitude, 1e-6);
        assertEquals(GpsData.MODE_3D, gps.satellites);
        // 14.6 m to the north-east in a second
        assertEquals(12, gps.altitude);
        // 0.0001° of latitude is about 11.1 m north, and 0.0001° of longitude at 31.2° is about
        // 9.5 m east. That gives a bearing near 40.6°, stored as 40, and 14.6 m/s, stored as 14.
        assertEquals(40, gps.angle);
        assertEquals(14, gps.speed);

        byte[] day = "day track".getBytes();
        server.putGpsDay("SN5", "20240501", day);
        // The server counts day downloads. Fetching the same day twice must raise the count by
        // only one, so the second reply comes from a local copy.
        int downloads = server.getDownloads();
        List<byte[]> got = new ArrayList<>();
        WebSocketUtil.getInstance().getGpsData("SN5", "20240501", cb((err, o, d) -> got.add(d)));
        TestUtil.waitFor(() -> got.size() == 1);
        WebSocketUtil.getInstance().getGpsData("SN5", "20240501", cb((err, o, d) -> got.add(d)));
        TestUtil.waitFor(() -> got.size() == 2);
        assertArrayEquals(day, got.get(0));
        assertArrayEquals(day, got.get(1));
        assertEquals(downloads + 1, server.getDownloads());
    }

    @Test
    public void aDropAnswersWaitingRequestsAndTheServiceReconnects() throws Exception {
        CloudServer server = TestUtil.cloud();
        server.addDevice("SN6", "Car", 31.2, 121.4);
        server.bond("u_drop", "SN6");
        TestUtil.signIn("u_drop", "Drop");
        int before = server.getRequests();
        // While stalled, the server counts requests but does not answer them, so both callbacks
        // stay pending.
        server.setStalled(true);
        List<String> answers = new ArrayList<>();
        WebSocketUtil.getInstance().getGpsData("SN6", "20240502", cb((err, o, d) -> answers.add(err + " " + o)));
        WebSocketUtil.getInstance().sendTakePhoto("SN6", cb((err, o, d) -> answers.add(err + " " + o)));
        TestUtil.waitFor(() -> server.getRequests() == before + 2);
        server.dropConnections();
        server.setStalled(false);
        TestUtil.waitFor(() -> answers.size() == 2);
        // When the connection drops, every pending callback is answered with err 100 and a null
        // object.
        assertEquals(List.of("100 null", "100 null"), answers);
        assertEquals(0, WebSocketUtil.getConnState());

        // Advancing the main looper three seconds lets the service's delayed reconnect run,
        // bringing the state back to 2.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        TestUtil.waitFor(() -> WebSocketUtil.getConnState() == 2);
    }
}
