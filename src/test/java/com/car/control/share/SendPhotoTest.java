/*
 * Tests SendPhotoActivity and PhotoUploader against a ForumServer from TestUtil, using JPEGs that
 * TestUtil writes under Storage.rootPath. The first test shares one photo with EXIF GPS data: it
 * picks another place, checks the refusals, then posts with the timeline share and follows the
 * shared link to the stored page and image. The second shares ten photos, of which nine are taken,
 * then swipes, double-taps, deletes and overruns the decode cache. The third follows
 * PhotoUploader's status callbacks through a refused publish and a retry. Teardown stops the forum
 * and logs out, so the login state doesn't carry into the next test.
 */
package com.car.control.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.car.control.R;
import com.car.control.Storage;
import com.car.control.TestUtil;
import com.car.control.browser.ImageDecoder;
import com.car.control.browser.ImageViewTouchBase;
import com.car.control.cloud.CloudManager;
import com.car.stubs.forum.ForumServer;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendPhotoTest {
    private ForumServer forum;

    @Before
    public void setUp() throws Exception {
        forum = TestUtil.forum();
    }

    @After
    public void tearDown() {
        forum.stop();
        CloudManager.getUserInfo().logout();
    }

    /**
     * Each index shifts red up and green down by 25: 0 gives (0,255,128), 1 gives (25,230,128).
     */
    private static int color(int i) {
        return Color.rgb(i * 25, 255 - i * 25, 128);
    }

    /**
     * Samples the centre pixel and accepts a red plus green difference under 24. That allows for
     * JPEG drift while still separating neighbouring colours, which differ by 50.
     */
    private static boolean shows(ImageViewTouchBase view, int color) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        if (b == null) {
            return false;
        }
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color)) < 24;
    }

    private static void touch(View v, long time, int action, float x) {
        v.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, v.getHeight() / 2f, 0));
    }

    @Test
    public void postsOnePhotoWithItsPlaceAndSharesToMoments() throws Exception {
        // A name the file Uri escapes, and a place with a one-digit minute and no coordinate type
        File photo = TestUtil.jpeg(new File(Storage.rootPath, "post/my one.jpg"), Color.RED);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // 22° 30′ 15″ is 22.504° and 114° 5′ 0″ is about 114.083°, so the derived place text
        // begins with 22.5.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "22/1,30/1,150000/10000");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "114/1,5/1,0/10000");
        exif.saveAttributes();
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        final SendPhotoActivity activity = Robolectric.buildActivity(SendPhotoActivity.class, intent).setup().get();

        // The place comes from the photo's GPS; another is picked from the list.
        final TextView place = activity.findViewById(R.id.send_photo_poi_current);
        TestUtil.waitFor(() -> place.getText().length() > 0);
        assertTrue(place.getText().toString().startsWith("City22.5"));
        activity.findViewById(R.id.send_photo_poi_wrapper).performClick();
        ListView pois = activity.findViewById(R.id.share_photo_poi_list);
        assertEquals(View.VISIBLE, pois.getVisibility());
        // Position 1 picks the second place in the list, and the list closes.
        pois.performItemClick(null, 1, 1);
        assertTrue(place.getText().toString().startsWith("Place 22.5"));
        assertEquals(View.GONE, pois.getVisibility());

        // The only photo can't be deleted.
        GridView grid = activity.findViewById(R.id.send_photo_gridview);
        // Opening the only photo's detail and deleting it is refused with the photo-limit toast;
        // back leaves the detail view.
        grid.performItemClick(null, 0, 0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.send_photo_delete));
        assertEquals(activity.getString(R.string.msg_input_photo_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(1, grid.getAdapter().getCount());
        activity.onBackPressed();

        // Empty text and signed-out sends are refused.
        View send = activity.findViewById(R.id.send_photo_send);
        send.performClick();
        assertEquals(activity.getString(R.string.msg_input_say_something), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.send_photo_edittext)).setText("Sunny drive");
        // An empty userId counts as signed out.
        CloudManager.getUserInfo().userId = "";
        send.performClick();
        assertEquals(activity.getString(R.string.msg_operation_need_login), ShadowToast.getTextOfLatestToast());

        TestUtil.logIn("u1", "Tester");
        // The current count tells which share is new.
        int before = TestUtil.wechatShares().size();
        // Checking check_pengyouquan makes the send also produce a share request, with scene
        // WXSceneTimeline.
        activity.findViewById(R.id.check_pengyouquan).performClick();
        send.performClick();
        TestUtil.waitFor(() -> activity.isFinishing());
        assertEquals(activity.getString(R.string.msg_publish_success_wechat), ShadowToast.getTextOfLatestToast());
        List<SendMessageToWX.Req> shares = TestUtil.wechatShares();
        assertEquals(before + 1, shares.size());
        SendMessageToWX.Req req = shares.get(before);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("Tester: Sunny drive", req.message.description);

        // The shared link is the published post, with its place and the uploaded photo.
        String url = ((WXWebpageObject) req.message.mediaObject).webpageUrl;
        assertTrue(url.startsWith("http://cloud.example/share.html?postid="));
        // The \A delimiter makes next() return the whole page.
        String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page.contains("Sunny drive") && page.contains("Place 22.5"));
        // The leading .* is greedy, so this takes the src of the last img tag. Its bytes must
        // match the file's length.
        String image = page.replaceAll("(?s).*<img src=\"([^\"]+)\".*", "$1");
        InputStream in = new URL(image).openStream();
        assertEquals(photo.length(), in.readAllBytes().length);
        in.close();
    }

    @Test
    public void takesNinePhotosAndSwipesZoomsAndDeletesInTheDetailView() throws Exception {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // Ten photos are offered; only nine are kept, with the count-limit toast.
        for (int i = 0; i < 10; i++) {
            uris.add(Uri.fromFile(TestUtil.jpeg(new File(Storage.rootPath, "many/p" + i + ".jpg"), color(i))));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        SendPhotoActivity activity = Robolectric.buildActivity(SendPhotoActivity.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.send_photo_gridview);
        assertEquals(9, grid.getAdapter().getCount());
        assertEquals(activity.getString(R.string.msg_input_photo_limit_count9), ShadowToast.getTextOfLatestToast());

        grid.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.send_photo_image_container).getVisibility());
        final ImageViewTouchBase image = activity.findViewById(R.id.send_photo_image_view);
        TestUtil.waitFor(() -> shows(image, color(0)));

        // A swipe to the left shows the next photo once it is decoded.
        TestUtil.waitFor(() -> {
            long t = SystemClock.uptimeMillis();
            touch(image, t, MotionEvent.ACTION_DOWN, image.getWidth() * 0.9f);
            touch(image, t + 20, MotionEvent.ACTION_MOVE, image.getWidth() * 0.1f);
            touch(image, t + 40, MotionEvent.ACTION_UP, image.getWidth() * 0.1f);
            return shows(image, color(1));
        });

        // A double tap zooms in to twice the size, another zooms back.
        for (int round = 0; round < 2; round++) {
            long t = SystemClock.uptimeMillis();
            touch(image, t, MotionEvent.ACTION_DOWN, 100);
            touch(image, t + 50, MotionEvent.ACTION_UP, 100);
            touch(image, t + 120, MotionEvent.ACTION_DOWN, 100);
            touch(image, t + 170, MotionEvent.ACTION_UP, 100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            assertEquals(round == 0 ? 2f : 1f, image.getScale(), 0.01f);
        }

        // Delete drops the shown photo and shows the one before it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.send_photo_delete));
        assertEquals(8, grid.getAdapter().getCount());
        TestUtil.waitFor(() -> shows(image, color(0)));

        // A photo that can't be decoded gets the shared placeholder, which leaving the cache doesn't recycle.
        File broken = new File(Storage.rootPath, "many/broken.jpg");
        // Three bytes can't be decoded as an image.
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        uris.set(0, Uri.fromFile(broken));
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        GridView photos = Robolectric.buildActivity(SendPhotoActivity.class, intent).setup().get().findViewById(R.id.send_photo_gridview);
        // The first, last and middle photo with their neighbours are seven decodes for a cache of five; p5 is decoded last.
        for (int at : new int[] {0, 8, 4}) {
            photos.performItemClick(null, at, at);
        }
        String last = "path : " + new File(Storage.rootPath, "many/p5.jpg").getPath();
        // The activity logs "path : " plus each path it decodes, so this line marks the end of the
        // seven decodes.
        TestUtil.waitFor(() -> ShadowLog.getLogsForTag("Car_SendPhotoActivity").stream().anyMatch(l -> l.msg.equals(last)));
        assertFalse(ImageDecoder.defaultBitmap.isRecycled());
    }

    @Test
    public void uploaderReportsEachStepAndFailsWhenThePostIsRefused() throws Exception {
        // The content starts empty so that publishing is refused.
        PhotoUploader.UploadRequest request = new PhotoUploader.UploadRequest();
        request.type = 1;
        TestUtil.logIn("u2", "Bob");
        request.userId = CloudManager.getUserInfo().userId;
        request.content = "";
        for (int i = 0; i < 2; i++) {
            PhotoUploader.UploadItem item = new PhotoUploader.UploadItem();
            item.path = TestUtil.jpeg(new File(Storage.rootPath, "up/u" + i + ".jpg"), color(i)).getPath();
            item.type = 1;
            request.items.add(item);
        }
        final List<String> steps = new ArrayList<String>();
        PhotoUploader uploader = new PhotoUploader(request);
        // Records status, the item's index (or "-" when there is no item) and progress.
        PhotoUploader.UploadListener listener = (item, status, progress, postId) ->
                steps.add(status + ":" + (item == null ? "-" : request.items.indexOf(item)) + ":" + progress);
        uploader.start(listener);
        // Waits until the last step reports progress -1.
        TestUtil.waitFor(() -> steps.size() > 0 && steps.get(steps.size() - 1).endsWith(":-1"));
        // An empty post is refused at publishing, after both files went up.
        assertEquals("0:-:0", steps.get(0));
        assertTrue(steps.indexOf("1:0:100") > 0 && steps.indexOf("1:0:100") < steps.indexOf("1:1:100"));
        assertEquals("2:-:-1", steps.get(steps.size() - 1));

        // A retry sends no file again and publishes.
        request.content = "Second try";
        steps.clear();
        uploader.start(listener);
        TestUtil.waitFor(() -> steps.size() > 0 && steps.get(steps.size() - 1).startsWith("2:-:100"));
        // On retry each file reports 100 at once with no partial progress, then publishing goes
        // from 0 to 100.
        assertEquals("[0:-:0, 1:0:100, 1:1:100, 2:-:0, 2:-:100]", steps.toString());
    }
}
