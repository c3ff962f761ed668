package com.car.control;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import com.car.cloud.WebSocketUtil;
import com.car.control.cloud.CarCloudService;
import com.car.control.cloud.CloudManager;
import com.car.stubs.cloud.CloudServer;
import com.car.stubs.wechat.WeChatApiServer;

/** Stand-ins on loopback, started once per run, and waiting helpers. */
public class TestUtil {
    private static CloudServer cloud;
    private static WeChatApiServer weChat;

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

    /** Runs main-thread work until the condition holds, for at most 30 s (the machine may be busy). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** As waitFor(condition); the failure names what was awaited. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Signs a user in as a finished WeChat sign-in leaves it, then starts the cloud service and waits for its login. */
    public static CarCloudService signIn(String uid, String nickname) throws Exception {
        cloud();
        CloudManager.UserInfo user = CloudManager.getUserInfo();
        user.userId = user.unionid = uid;
        user.nickname = nickname;
        user.save();
        CloudManager.openCloudClient();
        CarCloudService service = Robolectric.setupService(CarCloudService.class);
        waitFor(() -> WebSocketUtil.getConnState() == 2);
        return service;
    }
}
