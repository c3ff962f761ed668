package com.car.control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.car.cloud.CloudNotice;
import com.car.cloud.WebSocketUtil;
import com.car.control.cloud.BaseCloudView;
import com.car.control.cloud.CarCloudService;
import com.car.control.cloud.CloudEventHub;
import com.car.control.cloud.CloudManager;
import com.car.control.wxapi.WXEntryActivity;
import com.car.stubs.cloud.CloudServer;
import com.car.stubs.forum.ForumServer;
import com.car.stubs.wechat.WeChatApiServer;

/** Helpers shared by the tests: waiting for background work, test files, what stand-ins recorded. */
public class TestUtil {
    private static CloudServer cloud;
    private static WeChatApiServer weChat;

    /** The cloud and WeChat API stand-ins on loopback, started once per run. */
    public static synchronized CloudServer cloud() throws Exception {
        // Other runs on this machine may hold the stand-in addresses for a while
        for (int tries = 0; cloud == null; tries++) {
            try {
                if (weChat == null) weChat = new WeChatApiServer();
                CloudServer server = new CloudServer();
                if (server.startAndWait()) {
                    cloud = server;
                    break;
                }
                server.stop();
            } catch (java.net.BindException e) {
                if (tries == 90) throw e;
            }
            Thread.sleep(2000);
        }
        return cloud;
    }

    /** A forum stand-in, whose users are the accounts signed in with the WeChat stand-ins. */
    public static ForumServer forum() throws Exception {
        cloud();
        return new ForumServer(weChat);
    }

    /**
     * Signs in with WeChat as a user does: the account is WeChat's on the phone, LoginActivity asks
     * WeChat, and WeChat's answer comes back through WXEntryActivity. Returns once the user is stored.
     */
    public static void logIn(String unionid, String nickname) throws Exception {
        closeEarlierConnections(cloud());
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("wechat_stub", Context.MODE_PRIVATE).edit()
                .putString("unionid", unionid).putString("nickname", nickname).commit();
        shadowOf(app).clearNextStartedActivities();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("auto_login", true)).setup();
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        waitFor("the sign-in", () -> login.get().isFinishing());
        login.pause().stop().destroy();
    }

    /** Signs a user in as a finished WeChat sign-in leaves it, then starts the cloud service and waits for its login. */
    public static CarCloudService signIn(String uid, String nickname) throws Exception {
        closeEarlierConnections(cloud());
        readAllNotices();
        CloudManager.UserInfo user = CloudManager.getUserInfo();
        user.userId = user.unionid = uid;
        user.nickname = nickname;
        user.save();
        CloudManager.openCloudClient();
        CarCloudService service = Robolectric.setupService(CarCloudService.class);
        waitFor(() -> WebSocketUtil.getConnState() == 2);
        return service;
    }

    /**
     * Closes the cloud connections that earlier tests left open: the app's handlers write what the
     * cloud sends into the signed-in user's store, so a socket of an earlier test would write into this one's.
     */
    private static void closeEarlierConnections(CloudServer server) throws Exception {
        server.dropConnections();
        waitFor("the earlier connections to close", () -> server.getConnections().isEmpty());
    }

    /** Notices of earlier tests stay in the hub, as in one long-running app: marks them all read. */
    public static void readAllNotices() {
        for (int key : new int[] {1, 2, 4}) CloudEventHub.getInstance().clearNotices(key, null);
    }

    /** The unread notices of one kind. */
    public static int notices(int key) {
        List<CloudNotice> list = CloudEventHub.getInstance().getNoticeMap().get(key);
        return list == null ? 0 : list.size();
    }

    /**
     * Lets bindService reach the running CarCloudService, as Android does for the cloud tab;
     * Robolectric otherwise connects binders to a null service.
     */
    public static void makeBindable(CarCloudService service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarCloudService.class),
                service.onBind(new Intent(app, CarCloudService.class)));
    }

    /** Runs the main looper until condition holds; fails after about 30 s (the machine may be busy). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor("the condition", condition);
    }

    /** As waitFor(condition); the failure names what was awaited. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Counted, not timed: Robolectric's clock stands still while the looper is paused.
        for (int i = 0; !condition.call(); i++) {
            if (i == 1500) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a small JPEG photo of one colour. */
    public static File jpeg(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** The share requests the WeChat stand-in received, oldest first. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> wechatShares() throws Exception {
        Field field = Class.forName("com.tencent.mm.sdk.openapi.WeChatStandIn").getDeclaredField("shares");
        field.setAccessible(true);
        synchronized (field.get(null)) {
            return new ArrayList<T>((List<T>) field.get(null));
        }
    }

    /**
     * Adds a cloud page the way CarCloudView.addSubView does: hidden under content_page, then created.
     * content_page stays out of the host's window, laid out at a phone's size: Robolectric cannot run
     * the animation BaseCloudView starts on the window's root view.
     */
    public static <T extends BaseCloudView> T open(Activity host, T page) {
        FrameLayout content = new FrameLayout(host);
        content.setId(R.id.content_page);
        page.setBackgroundResource(R.color.white);
        page.setClickable(true);
        page.setVisibility(View.GONE);
        content.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        page.onCreate(null);
        layout(content);
        return page;
    }

    public static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }
}
