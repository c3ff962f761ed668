/*
 * Runs NetClient and records each Listener callback as a string, in arrival order. The latch is
 * released by onQuit or onConnectFailed, whichever ends the run. One test connects to a
 * CameraStandIn found by NetworkListener and expects the full self-test sequence. The other points
 * at a port with nothing listening and expects only the failure callback.
 */
package com.car.control.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.car.common.model.Item;
import com.car.control.TestUtil;
import com.car.control.util.NetworkListener;
import com.car.stubs.camera.CameraStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetClientTest {
    /**
     * A copy-on-write list lets the test thread read events while callbacks add to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final CountDownLatch done = new CountDownLatch(1);

    private final NetClient.Listener listener = new NetClient.Listener() {
        public void onStart() {
            events.add("start");
        }

        public void onQuit() {
            events.add("quit");
            done.countDown();
        }

        public void onTips(String tips) {
            events.add("tips " + tips);
        }

        public void onResult(ArrayList<Item> items) {
            events.add("result " + items);
        }

        public void onConnectFailed() {
            events.add("failed");
            done.countDown();
        }

        public void onProgress(boolean visible) {
        }

        public void onBegin() {
        }

        public void onEnd() {
        }
    };

    @Test
    public void theCameraSelfTestReachesTheListener() throws Exception {
        CameraStandIn camera = CameraStandIn.start();
        // With no SD card and one track point, the self-test reports "SD card=FAIL, GPS=OK".
        camera.sdCardPresent = false;
        camera.track.add(new double[] {22.54, 114.05});
        // NetworkListener discovers the camera; its per-server callback is ignored here.
        NetworkListener network = new NetworkListener(RuntimeEnvironment.getApplication(), server -> { });
        network.start();
        TestUtil.waitFor(() -> network.getCurrentServer() != null);

        new NetClient(network.getCurrentServer(), listener).start();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("start", "tips Testing CarDVR", "result [SD card=FAIL, GPS=OK]", "quit"), events);
    }

    @Test
    public void tenFailedConnectsReportConnectFailed() throws Exception {
        // Port LINE_PORT + 1 has no listener, so every connect attempt fails. No "start" or "quit"
        // callback may appear, and the whole run must end within 15 seconds.
        NetworkListener.ServerConfig nowhere = new NetworkListener.ServerConfig();
        nowhere.host = CameraStandIn.HOST;
        nowhere.port = CameraStandIn.LINE_PORT + 1;
        new NetClient(nowhere, listener).start();
        assertTrue(done.await(15, TimeUnit.SECONDS));
        assertEquals(List.of("failed"), events);
    }
}
