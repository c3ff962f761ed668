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
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.car.cloud.CloudClient;
import com.car.cloud.DeviceInfo;
import com.car.cloud.WebSocketUtil;
import com.car.control.R;
import com.car.control.TestUtil;
import com.car.stubs.cloud.CloudServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CloudPagesTest {

    @After
    public void tearDown() {
        WebSocketUtil.getInstance().disconnect();
    }


    static String row(ListView list, int i) {
        View v = list.getAdapter().getView(i, null, list);
        return v instanceof TextView ? ((TextView) v).getText().toString()
                : ((TextView) v.findViewById(android.R.id.text1)).getText() + "|" + ((TextView) v.findViewById(android.R.id.text2)).getText();
    }

    /** The device items CarCloudView builds from the bonded list. */
    private static List<DeviceItem> items(CloudClient client) {
        List<DeviceItem> items = new ArrayList<>();
        for (DeviceInfo d : client.getDeviceInfoList()) {
            DeviceItem item = new DeviceItem(null, d.sn);
            item.setName(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(d.sn, ""));
            item.setOnlineStatus(d.online);
            items.add(item);
        }
        return items;
    }

    private static void bond(EditText serial, String text, String toast) throws Exception {
        serial.setText(text);
        serial.onEditorAction(EditorInfo.IME_ACTION_DONE);
        if (toast != null) waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void devicesListSelectAndBondByTypedSerial() throws Exception {
        CloudServer server = TestUtil.cloud();
        for (String sn : new String[] {"SNA1", "SNB1", "SNC1", "SNE1"}) server.addDevice(sn, sn, 31.2, 121.4);
        server.setOnline("SNB1", 0);
        server.setOnline("SNE1", 0);
        server.bond("u_dev", "SNA1");
        server.bond("u_dev", "SNB1");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceView page = TestUtil.open(host, new DeviceView(host));
        page.setDeviceItemList(new ArrayList<>());
        page.setVisibility(View.VISIBLE);
        EditText serial = page.findViewById(R.id.device_adit);
        bond(serial, "sna1", "Please log in first");

        TestUtil.signIn("u_dev", "Dev");
        CloudClient client = CloudManager.getCloudClient();
        waitFor(() -> client.getDeviceInfoList().size() == 2);
        PreferenceManager.getDefaultSharedPreferences(host).edit().putString("SNA1", "My car").commit();
        List<DeviceItem> items = items(client);
        page.setDeviceItemList(items);
        ListView list = page.findViewById(R.id.device_list);
        int a = items.get(0).getSerialNumber().equals("SNA1") ? 0 : 1;
        assertEquals("My car (Online)", row(list, a));
        assertEquals("SNB1 (Offline)", row(list, 1 - a));
        assertTrue(((CheckedTextView) list.getAdapter().getView(0, null, list)).isChecked());
        list.performItemClick(null, 1, 1);
        assertEquals(items.get(1).getSerialNumber(), CloudManager.getCurrentSn());
        assertTrue(((CheckedTextView) list.getAdapter().getView(1, null, list)).isChecked());

        bond(serial, "", "Please enter a serial number");
        bond(serial, "sna1", "This device is already bound");
        bond(serial, "nope", "Device not found");
        bond(serial, "sne1", null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Device Offline", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        bond(serial, "snc1", "Bind request sent");
        assertEquals("", serial.getText().toString());
        waitFor(() -> client.getDeviceInfoList().size() == 3);
    }

    @Test
    public void theScannerReadsTheCodeOfTheCameraFrame() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceView page = TestUtil.open(host, new DeviceView(host));
        page.setDeviceItemList(new ArrayList<>());
        page.setVisibility(View.VISIBLE);
        page.findViewById(R.id.scan).performClick();
        Intent scan = shadowOf(host).getNextStartedActivityForResult().intent;

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MipcaActivityCapture> capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup();
        SurfaceView preview = (SurfaceView) ((ViewGroup) capture.get().findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) cb.surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(capture.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        shadowOf(camera).invokePreviewCallback(frame);
        assertFalse(capture.get().isFinishing());

        BitMatrix qr = new QRCodeWriter().encode("SNQ1", BarcodeFormat.QR_CODE, 200, 200);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (x < 200 && y < 200 && qr.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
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
        waitFor(() -> CloudManager.getCurrentSn().equals("SNM1"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MessageView chat = TestUtil.open(host, new MessageView(host));
        server.sendFromDevice("SNM1", "u_chat", "text", "Hello phone");
        waitFor(() -> CloudManager.getCloudClient().queryAlarms("SNM1", -1, 9, "text").size() == 1);
        assertEquals(1, TestUtil.notices(2));

        chat.setVisibility(View.VISIBLE);
        assertEquals(0, TestUtil.notices(2));
        ListView list = (ListView) ((ViewGroup) chat.getChildAt(0)).getChildAt(0);
        assertTrue(row(list, 0).startsWith("Hello phone|"));

        ViewGroup bar = (ViewGroup) ((ViewGroup) chat.getChildAt(0)).getChildAt(1);
        ((EditText) bar.getChildAt(0)).setText("On my way");
        bar.getChildAt(1).performClick();
        assertTrue(row(list, 1).endsWith("Sending..."));
        waitFor(() -> server.received("SNM1").contains("On my way") && !row(list, 1).contains("Sending"));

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
        waitFor(() -> TestUtil.notices(4) == 1);
        SystemMessageActivity page = Robolectric.buildActivity(SystemMessageActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(row(list, 0).endsWith("\nService update tonight"));
        assertEquals(0, TestUtil.notices(4));
    }
}
