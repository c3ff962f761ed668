package com.car.control;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
        if (cloud == null) {
            cloud = new CloudServer();
            cloud.start();
            weChat = new WeChatApiServer();
        }
        return cloud;
    }

    /** Runs the main looper's posted work until `done` holds; fails after about 10 s. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Counted, not timed: Robolectric's clock stands still while the looper is paused.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Runs main-thread work until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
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
