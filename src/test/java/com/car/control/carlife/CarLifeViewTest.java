/*
 * Tests the car-life post list against a local forum server. setUp registers authors u2 to u5 as
 * Bob, Alice, Carol and Dan by logging each in and then out, so posts show names while the test
 * starts signed out. `openTab` builds the tab as the main screen hosts it and waits for the
 * adapter to hold the expected rows. The tests cover row rendering and relative times, paging
 * older posts at the bottom and newer ones on resume, opening and sharing a post, and deleting
 * one's own post after a dialog. tearDown stops the forum and logs out.
 */
package com.car.control.carlife;

import static com.car.control.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.car.control.R;
import com.car.control.TestUtil;
import com.car.control.cloud.CloudManager;
import com.car.stubs.forum.ForumServer;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CarLifeViewTest {
    private ForumServer forum;
    private CarLifeView tab;
    private ListView list;
    /**
     * In seconds, not milliseconds, because post times are given in seconds. For example, `now -
     * 30` is 30 seconds ago.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() throws Exception {
        forum = TestUtil.forum();
        // The other authors signed in with WeChat on their own phones.
        String[] names = {"Bob", "Alice", "Carol", "Dan"};
        // i = 0 gives u2 Bob, then u3 Alice, u4 Carol, u5 Dan. u1 is left for the test's own user,
        // "Me".
        for (int i = 0; i < names.length; i++) {
            TestUtil.logIn("u" + (i + 2), names[i]);
            CloudManager.getUserInfo().logout();
        }
    }

    @After
    public void tearDown() {
        forum.stop();
        CloudManager.getUserInfo().logout();
    }

    /** Opens the tab as the main screen does: created, attached, then resumed. */
    private void openTab(int rows) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        tab = new CarLifeView(activity);
        activity.setContentView(tab);
        tab.onCreate(null);
        tab.onViewCreated(tab);
        tab.onResume();
        list = (ListView) tab.getChildAt(0);
        // Waits for both the row count and at least one laid-out child, so `row(0)` finds an
        // on-screen view.
        waitFor(() -> list.getAdapter().getCount() == rows && list.getChildCount() > 0);
    }

    /** The row on screen, or the adapter's binding of it when it is below the screen. */
    private View row(int row) {
        View view = list.getChildAt(row);
        // `getChildAt` counts visible children, so it matches the adapter position only while the
        // list is at its top. A row below the screen has no child, and the adapter binds a fresh
        // view for it.
        return view != null ? view : list.getAdapter().getView(row, null, list);
    }

    private String text(int row, int id) {
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    private int visibility(int row, int id) {
        return row(row).findViewById(id).getVisibility();
    }

    @Test
    public void listShowsPosts() throws Exception {
        // Added oldest first. The list shows newest first: Coast road (0), Bridge (1), Evening
        // (2), Snow pass (3).
        forum.addPost("u4", "Snow pass", now - 3 * 86400, 2, "http://cloud.example/files/3.jpg");
        forum.addPost("u2", "Evening", now - 61 * 60, 2, "http://cloud.example/files/2.jpg");
        forum.addPost("u2", "Bridge", now - 5 * 60, 2, "http://cloud.example/files/1.jpg");
        int id = forum.addPost("u3", "Coast road", now - 30, 1, "http://cloud.example/files/1.mp4");
        forum.post(id).put("views", 12).put("upcount", 3).put("location", "Big Sur");
        forum.addComment(id, "u5", "Nice");
        openTab(4);

        assertEquals("Alice", text(0, R.id.author));
        assertEquals("Coast road", text(0, R.id.subject));
        assertEquals("12 views", text(0, R.id.views));
        // One comment from u5.
        assertEquals("1 comments", text(0, R.id.comment));
        assertEquals("3 likes", text(0, R.id.postup));
        assertEquals("Big Sur", text(0, R.id.location));
        // Thirty seconds old reads "Just now". The five-minute-old row reads "5 minutes ago".
        assertEquals("Just now", text(0, R.id.posttime));
        // Row 0 is the only post added with 1 and an `.mp4` file, and its video flag shows.
        assertEquals(View.VISIBLE, visibility(0, R.id.post_video_flag));
        assertNotNull(((android.widget.ImageView) row(0).findViewById(R.id.thumbnail)).getDrawable());
        assertEquals(View.GONE, visibility(1, R.id.post_video_flag));
        assertEquals("5 minutes ago", text(1, R.id.posttime));
        long t = now - 61 * 60;
        // A post 61 minutes old shows a day prefix and a time. Near midnight it can fall before
        // today's start, so the expected prefix is chosen the same way.
        String day = t > TimeBounds.getTodayStart() ? "Today " : "Yesterday ";
        assertEquals(day + PostAdapter.formatTime(t), text(2, R.id.posttime));
        // Three days old shows the full date and time.
        assertEquals(PostAdapter.formatDateTime(now - 3 * 86400), text(3, R.id.posttime));
    }

    @Test
    public void pagesOlderAtBottomAndNewerOnResume() throws Exception {
        for (int i = 0; i < 12; i++) {
            // Times `now - 3600 + i`, so Post 11 is newest and first.
            forum.addPost("u2", "Post " + i, now - 3600 + i, 2, "http://cloud.example/files/" + i + ".jpg");
        }
        // The first page holds 10 of the 12 posts.
        openTab(10);
        // Selecting row 9, the last loaded, reaches the bottom and loads the remaining 2 older
        // posts.
        list.setSelection(9);
        waitFor(() -> list.getAdapter().getCount() == 12);
        forum.addPost("u5", "Fresh", now, 2, "http://cloud.example/files/new.jpg");
        // Resuming fetches newer posts, which puts "Fresh" at the top for 13 rows.
        tab.onResume();
        waitFor(() -> list.getAdapter().getCount() == 13);
        assertEquals("Fresh", ((com.car.control.share.Post) list.getAdapter().getItem(0)).subject);
    }

    @Test
    public void openAndSharePost() throws Exception {
        int id = forum.addPost("u3", "Coast road", now - 30, 2, "http://cloud.example/files/1.jpg");
        forum.addComment(id, "u5", "Nice view");
        openTab(1);

        // Tapping the thumbnail opens the post page, which shows the comment with its author's
        // name.
        row(0).findViewById(R.id.thumbnail).performClick();
        waitFor(() -> tab.getCurPagerView() instanceof CarLifeView.PostPage);
        assertTrue(shadowOf(tab.getCurPagerView()).innerText().contains("Dan: Nice view"));
        // Opening the post counts as a view, and the row shows it after the page opens.
        waitFor(() -> "1 views".equals(text(0, R.id.views)));
        // Back closes the post page and returns true.
        assertTrue(tab.onBackPressed());
        assertNull(tab.getCurPagerView());

        row(0).findViewById(R.id.share).performClick();
        // Signed out, sharing only shows the toast.
        assertEquals("Please log in first", ShadowToast.getTextOfLatestToast());
        TestUtil.logIn("u1", "Me");
        row(0).findViewById(R.id.share).performClick();
        ShareView share = (ShareView) tab.getCurPagerView();
        assertEquals(View.VISIBLE, share.getVisibility());
        ViewGroup panel = (ViewGroup) share.getChildAt(0);
        // The second child of the panel is the timeline button, found by index.
        panel.getChildAt(1).performClick();
        List<SendMessageToWX.Req> shares = TestUtil.wechatShares();
        SendMessageToWX.Req req = shares.get(shares.size() - 1);
        // The shared page link names the post id. The description is author and subject.
        assertEquals("http://cloud.example/share.html?postid=" + id, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("Alice: Coast road", req.message.description);
        assertEquals(View.GONE, share.getVisibility());
        assertNull(tab.getCurPagerView());
    }

    @Test
    public void deleteOwnPostAfterConfirming() throws Exception {
        // Signed in as u1, so only u1's post offers delete.
        TestUtil.logIn("u1", "Me");
        forum.addPost("u2", "Not mine", now - 60, 2, "http://cloud.example/files/1.jpg");
        int mine = forum.addPost("u1", "Mine", now - 30, 2, "http://cloud.example/files/2.jpg");
        openTab(2);
        // Row 0 is "Mine" because it is newer, at `now - 30`.
        assertEquals(View.VISIBLE, visibility(0, R.id.delete));
        assertEquals(View.GONE, visibility(1, R.id.delete));

        row(0).findViewById(R.id.delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete this post?", shadowOf(dialog).getMessage().toString());
        // Confirming deletes the post on the server and drops it from the list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertNull(forum.post(mine));
        assertEquals("Not mine", ((com.car.control.share.Post) list.getAdapter().getItem(0)).subject);
    }
}
