/*
 * Drives the phone-file browser through Robolectric. Files are created under the app's storage
 * root with set modification times. The grid lists the two photos and the video newest first, and
 * the `.txt` file is left out. Each share target is tried the same way: press the share menu item
 * to enter select mode, click grid positions, press it again to open the overlay, then click a
 * button there. Results are read from recorded WeChat requests or from the intents the activity
 * starts. One activity and grid serve every step, so each round must select its items again.
 */
package com.car.control.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.car.control.R;
import com.car.control.Storage;
import com.car.control.TestUtil;
import com.car.control.share.SendPhotoActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXFileObject;
import com.tencent.mm.sdk.modelmsg.WXImageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PhoneFilesTest {

    @Test
    public void listsThePhoneFilesAndSharesTheSelectedOnes() throws Exception {
        // Each test has its own external storage; the app's root follows it.
        Storage.rootPath = new File(Environment.getExternalStorageDirectory(), "CarControl").getPath();
        File old = TestUtil.jpeg(new File(Storage.rootPath, "photo/old.jpg"), Color.RED);
        File video = new File(Storage.rootPath, "video/trip.mp4");
        video.getParentFile().mkdirs();
        new FileOutputStream(video).close();
        File recent = TestUtil.jpeg(new File(Storage.rootPath, "photo/new.jpg"), Color.BLUE);
        new File(Storage.rootPath, "notes.txt").createNewFile();
        // The times order the files old < video < recent. Newest first, the grid holds recent at
        // 0, video at 1 and old at 2, and every later click position relies on this.
        old.setLastModified(1000000L);
        video.setLastModified(2000000L);
        recent.setLastModified(3000000L);

        PhoneFileActivity activity = Robolectric.buildActivity(PhoneFileActivity.class).setup().get();
        // The grid is the first child of `filesView`.
        GridView grid = (GridView) activity.filesView.getChildAt(0);
        // Three items: the photos and the video, without `notes.txt`.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(recent.getPath(), ((PhotoItem) grid.getAdapter().getItem(0)).getPath());
        assertEquals(old.getPath(), ((PhotoItem) grid.getAdapter().getItem(2)).getPath());

        // Share enters select mode; both photos are picked and share opens the overlay.
        RoboMenuItem share = new RoboMenuItem(R.id.phone_file_share);
        activity.onOptionsItemSelected(share);
        // `performItemClick` with a null view, position and id toggles the selection. Positions 0
        // and 2 are the recent and old photos.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 2, 2);
        activity.onOptionsItemSelected(share);
        PhoneShareView shareView = activity.shareView;
        assertEquals(View.VISIBLE, shareView.getVisibility());
        assertEquals(View.VISIBLE, shareView.findViewById(R.id.phoneshare_send_friends).getVisibility());

        int before = TestUtil.wechatShares().size();
        shareView.findViewById(R.id.phoneshare_send_friends).performClick();
        List<SendMessageToWX.Req> shares = TestUtil.wechatShares();
        // Two photos give two requests, one per photo, appended after the count taken before.
        assertEquals(before + 2, shares.size());
        // The first of the new requests carries the photo at position 0.
        SendMessageToWX.Req req = shares.get(before);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals(recent.getPath(), ((WXImageObject) req.message.mediaObject).imagePath);
        // The overlay is hidden once the send completes.
        assertTrue(shareView.getVisibility() != View.VISIBLE);

        // The same photos to other apps: the chooser carries both files.
        activity.onOptionsItemSelected(share);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 2, 2);
        activity.onOptionsItemSelected(share);
        shareView.findViewById(R.id.phoneshare_send_other).performClick();
        // Takes the next intent the activity started.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The files leave as content URIs, not file URIs.
        assertEquals("content", uris.get(0).getScheme());
        assertTrue(uris.get(0).getPath().endsWith("photo/new.jpg"));

        // The video goes to YouTube.
        activity.onOptionsItemSelected(share);
        grid.performItemClick(null, 1, 1);
        activity.onOptionsItemSelected(share);
        // With only the video selected, the friends button is gone.
        assertEquals(View.GONE, shareView.findViewById(R.id.phoneshare_send_friends).getVisibility());
        shareView.findViewById(R.id.phoneshare_send_youtube).performClick();
        Intent youtube = shadowOf(activity).getNextStartedActivity();
        // The intent is aimed at one package with a video type.
        assertEquals("com.google.android.youtube", youtube.getPackage());
        assertEquals("video/*", youtube.getType());

        // A photo and the video to a WeChat chat: the photo as a photo, the video as a file; both to Facebook.
        activity.onOptionsItemSelected(share);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        activity.onOptionsItemSelected(share);
        before = TestUtil.wechatShares().size();
        shareView.findViewById(R.id.phoneshare_send_friend).performClick();
        shares = TestUtil.wechatShares();
        assertEquals(SendMessageToWX.Req.WXSceneSession, shares.get(before).scene);
        assertEquals(recent.getPath(), ((WXImageObject) shares.get(before).message.mediaObject).imagePath);
        // The photo comes first as an image object. The video follows at `before + 1` as a file
        // object.
        assertEquals(video.getPath(), ((WXFileObject) shares.get(before + 1).message.mediaObject).filePath);
        activity.onOptionsItemSelected(share);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        activity.onOptionsItemSelected(share);
        shareView.findViewById(R.id.phoneshare_send_facebook).performClick();
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.katana", facebook.getPackage());
        // Both selected items, photo and video, travel in one stream list.
        assertEquals(2, facebook.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // A photo to car life opens the photo post with it.
        activity.onOptionsItemSelected(share);
        grid.performItemClick(null, 2, 2);
        activity.onOptionsItemSelected(share);
        shareView.findViewById(R.id.phoneshare_send_carlife).performClick();
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendPhotoActivity.class.getName(), post.getComponent().getClassName());
        // The post carries a file URI of the old photo, position 2.
        assertEquals(Uri.fromFile(old), post.getParcelableExtra(Intent.EXTRA_STREAM));

        // Back at this point finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
