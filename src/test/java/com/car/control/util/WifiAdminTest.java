package com.car.control.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.car.stubs.camera.CameraStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiAdminTest {
    /**
     * Compared whole after each step, so an extra or repeated callback fails the test as well as a
     * missing one.
     */
    private final List<String> events = new ArrayList<>();
    private final WifiAdmin.ConnectListener listener = new WifiAdmin.ConnectListener() {
        @Override
        public void onTimeout() {
            events.add("timeout");
        }

        @Override
        public void onConnected() {
            events.add("connected");
        }
    };

    @Test
    public void connectsWhenTheCameraNetworkComesUpAndTimesOutOtherwise() throws Exception {
        CameraStandIn camera = CameraStandIn.start();
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Same SSID with another password, so the test can tell a replaced entry from one added
        // beside it.
        wifi.addNetwork(WifiAdmin.createConfiguration(camera.ssid, "old password", 0x13));
        WifiAdmin admin = WifiAdmin.getInstance(app);

        admin.connect(WifiAdmin.createConfiguration(camera.ssid, camera.password, 0x13), listener);
        // The saved entry for the camera's network was replaced by the new one.
        List<WifiConfiguration> saved = wifi.getConfiguredNetworks();
        assertEquals(1, saved.size());
        // Android stores an ASCII passphrase inside double quotes.
        assertEquals("\"" + camera.password + "\"", saved.get(0).preSharedKey);
        assertTrue(camera.joinWifi(app));
        // The assertion comes after idle() so that tasks queued on the paused main looper have
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("connected"), events);

        admin.connect(WifiAdmin.createConfiguration(camera.ssid, "wrong", 0x13), listener);
        assertFalse(camera.joinWifi(app));
        // No timeout after 29 seconds but one after 30 pins the timeout between those two values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(List.of("connected"), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("connected", "timeout"), events);
    }
}
