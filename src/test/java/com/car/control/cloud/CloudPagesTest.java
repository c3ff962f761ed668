/*
 * Exercises the cloud pages in Robolectric: bonding a device by serial, reading a QR code through
 * the capture screen's camera preview, the chat page with its unread dot, and the system notices
 * page. Each page is opened in a bare host Activity through TestUtil.open, and the chat and notice
 * tests first sign in against the stub CloudServer from TestUtil.cloud(). tearDown disconnects the
 * WebSocketUtil singleton so that no socket from one test carries into the next.
 */
package com.car.control.cloud;

import static com.car.control.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.car.cloud.WebSocketUtil;
import com.car.control.R;
import com.car.control.TestUtil;
import com.car.stubs.cloud.CloudServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CloudPagesTest {

    @After
    public void tearDown() {
        // WebSocketUtil is reached through getInstance(), so a connection left open here would
        // still be live when the next test starts.
        WebSocketUtil.getInstance().disconnect();
    }


    /**
     * Renders row i with no recycled view. A plain TextView row gives its text; any other row
     * gives text1 and text2 joined by "|", so a chat row reads as "Hello phone|" followed by its
     * second line.
     */
    static String row(ListView list, int i) {
        View v = list.getAdapter().getView(i, null, list);
        return v instanceof TextView ? ((TextView) v).getText().toString()
                : ((TextView) v.findViewById(android.R.id.text1)).getText() + "|" + ((TextView) v.findViewById(android.R.id.text2)).getText();
    }

    /** Bonding asks for a sign-in first; the signed-in list and bonds are tested through the cloud tab. */
    @Test
    public void bondingBySerialNeedsASignedInUser() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceView page = TestUtil.open(host, new DeviceView(host));
        EditText serial = page.findViewById(R.id.device_adit);
        serial.setText("sna1");
        // No user is signed in, so the click only raises the sign-in toast and sends nothing to
        // the cloud.
        page.findViewById(R.id.add_device).performClick();
        assertEquals("Please log in first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScannerReadsTheCodeOfTheCameraFrame() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceView page = TestUtil.open(host, new DeviceView(host));
        page.findViewById(R.id.scan).performClick();
        // The scan button starts the capture screen for a result; its intent is reused below to
        // build that screen directly.
        Intent scan = shadowOf(host).getNextStartedActivityForResult().intent;

        // The camera permission is granted before setup so the capture screen can use the camera
        // in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MipcaActivityCapture> capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup();
        SurfaceView preview = (SurfaceView) ((ViewGroup) capture.get().findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The callbacks are copied first, so a callback that changes the holder's list during
        // surfaceCreated does not disturb the loop.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) cb.surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(capture.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 frame is a full luminance plane plus half as many chroma bytes. A 640x480
        // preview, for example, needs 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        shadowOf(camera).invokePreviewCallback(frame);
        // An all-zero frame holds no code, so the capture screen keeps running.
        assertFalse(capture.get().isFinishing());

        BitMatrix qr = new QRCodeWriter().encode("SNQ1", BarcodeFormat.QR_CODE, 200, 200);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luminance plane is written. Dark modules become 0 and every other pixel
                // becomes 255, which puts a 200x200 code in the top-left corner on a white field.
                frame[y * size.width + x] = (byte) (x < 200 && y < 200 && qr.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // Once it decodes the second frame, the screen finishes with RESULT_OK and the decoded
        // text in the "result" extra.
        assertTrue(capture.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture.get()).getResultCode());
        assertEquals("SNQ1", shadowOf(capture.get()).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void chatSendsReceivesAndItsDotFollowsUnreadTexts() throws Exception {
        CloudServer server = TestUtil.cloud();
        server.addDevice("SNM1", "M", 31.2, 121.4);
        server.bond("u_chat", "SNM1");
        TestUtil.signIn("u_chat", "Chat");
        // The test waits until CloudManager has picked up the bond, because the chat page talks to
        // the current device.
        waitFor(() -> CloudManager.getCurrentSn().equals("SNM1"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MessageView chat = TestUtil.open(host, new MessageView(host));
        server.sendFromDevice("SNM1", "u_chat", "text", "Hello phone");
        waitFor(() -> CloudManager.getCloudClient().queryAlarms("SNM1", -1, 9, "text").size() == 1);
        // The page is still hidden, so the incoming text counts as one unread chat notice.
        assertEquals(1, TestUtil.notices(CloudEventHub.NOTICE_CHAT));

        chat.setVisibility(View.VISIBLE);
        // Making the page visible clears the unread count.
        assertEquals(0, TestUtil.notices(CloudEventHub.NOTICE_CHAT));
        ListView list = (ListView) ((ViewGroup) chat.getChildAt(0)).getChildAt(0);
        assertTrue(row(list, 0).startsWith("Hello phone|"));

        ViewGroup bar = (ViewGroup) ((ViewGroup) chat.getChildAt(0)).getChildAt(1);
        ((EditText) bar.getChildAt(0)).setText("On my way");
        bar.getChildAt(1).performClick();
        // A new outgoing row shows "Sending..." until the server confirms it; the wait below
        // covers both the delivery and that change.
        assertTrue(row(list, 1).endsWith("Sending..."));
        waitFor(() -> server.received("SNM1").contains("On my way") && !row(list, 1).contains("Sending"));

        // The server is stalled so the send stays in flight. After its request is counted, the
        // connections are dropped, and the row must then end in "Not sent".
        server.setStalled(true);
        ((EditText) bar.getChildAt(0)).setText("Lost");
        int before = server.getRequests();
        bar.getChildAt(1).performClick();
        waitFor(() -> server.getRequests() > before);
        server.dropConnections();
        server.setStalled(false);
        waitFor(() -> row(list, 2).endsWith("Not sent"));
    }

    @Test
    public void notificationsPageListsSystemNotices() throws Exception {
        CloudServer server = TestUtil.cloud();
        TestUtil.signIn("u_note", "Note");
        server.sendFromDevice("system", "u_note", "system", "{\"text\":\"Service update tonight\"}");
        waitFor(() -> TestUtil.notices(CloudEventHub.NOTICE_SYSTEM) == 1);
        SystemMessageActivity page = Robolectric.buildActivity(SystemMessageActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // A system row ends with a newline followed by the "text" field of the JSON payload.
        assertTrue(row(list, 0).endsWith("\nService update tonight"));
        // Opening the notices page clears the system notice count.
        assertEquals(0, TestUtil.notices(CloudEventHub.NOTICE_SYSTEM));
    }
}
