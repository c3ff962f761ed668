/*
 * Checks the ad manager against a local ad server. Ads are fetched with the client's details and
 * their media downloaded. Each play is reported and the ad dropped, expired ads are removed,
 * reports that fail are kept and resent, and no client id means no requests at all. setUp starts a
 * fresh server and clears `ADManager.extraInfo`. Each test then calls `ADManager.init` with an
 * `Info` whose clock it can move, and `startWithAds` waits for the expected item count before any
 * assertion runs.
 */
package com.car.control.ad;

import static com.car.control.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.car.ad.ADManager;
import com.car.ad.AdItem;
import com.car.ad.DeviceInfo;
import com.car.stubs.ads.AdServer;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
    /**
     * A fixed clock value in milliseconds. Campaign expiry times are set relative to it, and
     * `Info` reports it as the current time, so expiry depends only on what a test sets.
     */
    private static final long NOW = 1_700_000_000_000L;
    /**
     * One hour in milliseconds: 3600 × 1000.
     */
    private static final long HOUR = 3_600_000L;

    /** The signed-in user and the phone, as the app supplies them. */
    static class Info implements DeviceInfo {
        long clientId;
        /**
         * Mutable so a test can move the clock. The first test sets it to NOW + 2 hours to pass ad
         * 1's expiry of NOW + 1 hour.
         */
        long now = NOW;

        Info(long clientId) {
            this.clientId = clientId;
        }

        public long clientId() { return clientId; }
        public long currentTime() { return now; }
        public String city() { return "Lisbon"; }
        public String model() { return "D100"; }
        /**
         * The token is derived from the client id, so client 42 gives "tok42".
         */
        public String token() { return "tok" + clientId; }
    }

    private AdServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        app = RuntimeEnvironment.getApplication();
        // `extraInfo` is static and outlives a test, so it is reset before each one.
        ADManager.extraInfo = "";
    }

    /**
     * Linear search of the currently available items by ad id. It returns null when no item
     * matches, so callers that read fields need the ad to be present.
     */
    private static AdItem ad(long adId) {
        for (AdItem item : ADManager.getInstance().getAvailableItems()) {
            if (item.adId == adId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Initialises the manager and waits until exactly `count` items are available, so later
     * assertions see the fetched list.
     */
    private Info startWithAds(long clientId, int count) throws Exception {
        Info info = new Info(clientId);
        ADManager.init(app, info);
        waitFor(() -> ADManager.getInstance().getAvailableItems().size() == count);
        return info;
    }

    @Test
    public void adsAreFetchedDownloadedReportedAndDroppedWhenPlayedOutOrExpired() throws Exception {
        server.addCampaign(1, NOW + HOUR, 0, 1, "https://www.home.example/one", 0xff0000);
        server.addCampaign(2, NOW + 24 * HOUR, 1, 0, "https://www.home.example/two", 0x0000ff);
        Info info = startWithAds(42, 2);
        // The first recorded request must carry the client id and city that `Info` supplies.
        Map<String, String> request = server.adRequests.get(0);
        assertEquals("42", request.get("clientid"));
        assertEquals("Lisbon", request.get("city"));
        AdItem one = ad(1);
        AdItem two = ad(2);
        assertEquals("https://www.home.example/two", two.link);
        // The ad's media must be on disk and non-empty before it is played.
        assertTrue(new File(two.filePath).length() > 0);

        // Ad 2 plays once: the play is reported, then the ad and its file are gone.
        ADManager.getInstance().recordPlay(2, 0);
        // The report reaches the server after `recordPlay` returns, so the test waits for the
        // server to accept it.
        waitFor(() -> server.accepted.size() == 1);
        Map<String, String> report = server.accepted.get(0);
        assertEquals("2", report.get("adid"));
        assertEquals("42", report.get("clientid"));
        assertEquals("0", report.get("clicked"));
        // `playtime` is the `Info` clock at the moment of play, still NOW here.
        assertEquals(String.valueOf(NOW), report.get("playtime"));
        assertEquals(1, ADManager.getInstance().getAvailableItems().size());
        assertFalse(new File(two.filePath).exists());

        // Ad 1 expires.
        info.now = NOW + 2 * HOUR;
        // No refresh is called. Reading the items at NOW + 2 hours is enough to drop ad 1, whose
        // expiry was NOW + 1 hour, and to delete its file.
        assertTrue(ADManager.getInstance().getAvailableItems().isEmpty());
        assertFalse(new File(one.filePath).exists());
    }

    @Test
    public void failedReportsAreKeptAndResentBeforeTheNextFetch() throws Exception {
        server.addCampaign(4, NOW + HOUR, 0, 1, "https://www.home.example/four", 0xff0000);
        startWithAds(43, 1);
        // With `failReports` set, the server records the report in `reports` but not in
        // `accepted`.
        server.failReports = true;
        ADManager.getInstance().recordPlay(4, 1);
        waitFor(() -> server.reports.size() == 1);
        assertTrue(server.accepted.isEmpty());

        server.failReports = false;
        // The refresh must send the kept report before or with the fetch, which is what one
        // accepted report shows.
        ADManager.getInstance().refresh();
        waitFor(() -> server.accepted.size() == 1);
        assertEquals("1", server.accepted.get(0).get("clicked"));
        assertEquals("43", server.accepted.get(0).get("clientid"));

        // Once accepted it is not sent again.
        ADManager.getInstance().refresh();
        // Three ad requests means init plus two refreshes. `reports` stays at 2, the failed send
        // plus the resend, so the accepted report was not sent a third time.
        waitFor(() -> server.adRequests.size() == 3);
        assertEquals(2, server.reports.size());
    }

    @Test
    public void noClientIdMeansNoAds() throws Exception {
        server.addCampaign(5, NOW + HOUR, 0, 1, "https://www.home.example/five", 0xff0000);
        // Client id 0 stands for no signed-in user.
        ADManager.init(app, new Info(0));
        // A one-element array, because a lambda can only capture effectively final locals but may
        // change an element.
        boolean[] changed = {false};
        ADManager.getInstance().addListener(() -> changed[0] = true);
        // Waiting for the listener shows the manager has finished its pass before the empty list
        // and the absence of requests are checked.
        waitFor(() -> changed[0]);
        assertTrue(ADManager.getInstance().getAvailableItems().isEmpty());
        assertTrue(server.adRequests.isEmpty());
    }
}
