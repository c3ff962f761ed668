/*
 * Keeps a list of forum posts from PostManager. The loading flag guards each list request, and the
 * flag is cleared by the loaded or error callback. Posts newer than the top one are fetched on
 * resume, and older ones when the list is scrolled to its end, until a short page sets noOlder.
 * Opening a post updates its copy in the list and shows PostPage. The share panel is a second sub
 * page. Back goes to the open sub page first.
 */
package com.car.control.carlife;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;
import android.webkit.WebView;

import com.bumptech.glide.Glide;
import com.car.control.CarControlActivity;
import com.car.control.IPagerView;
import com.car.control.IPagerViewParent;
import com.car.control.R;
import com.car.control.share.Attachment;
import com.car.control.share.Comment;
import com.car.control.share.Post;
import com.car.control.share.PostManager;

import java.util.List;

/**
 * The car life tab: forum posts, newest first. Each resume fetches the posts newer than the top
 * one; reaching the bottom fetches the page older than the last one. A post opens in a page over
 * the list, and the share panel is a sub page too.
 */
public class CarLifeView extends IPagerViewParent implements PostManager.PostListener {
	private static final String TAG = "Car_CarLifeView";
	private PostManager postManager;
	private PostAdapter adapter;
	private ShareView shareView;
	private PostPage postPage;
	/**
	 * Set while a list request is in flight, so scrolling and resuming never start a second one.
	 */
	private boolean loading = false;
	/**
	 * Set once an older page comes back short, which stops further loads at the bottom.
	 */
	private boolean noOlder = false;

	public CarLifeView(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		postManager = new PostManager(this);
		adapter = new PostAdapter(getContext(), postManager, this);
		ListView listView = new ListView(getContext());
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
				// This fires when the last item is visible. For example, with 20 posts, the first
				// visible at 15 and 5 visible, 15 + 5 >= 20. An empty list never asks for older
				// posts.
				if (totalCount > 0 && firstVisible + visibleCount >= totalCount) {
					loadOlder();
				}
			}
		});
		addView(listView);
		postPage = new PostPage(getContext());
		addSubPage(postPage);
		shareView = new ShareView(getContext());
		addSubPage(shareView);
		adapter.setShareView(shareView);
	}

	private void addSubPage(IPagerView page) {
		// Sub pages start hidden. addSubView registers each page as a sub page as well as adding
		// it as a child.
		page.setVisibility(GONE);
		addView(page);
		addSubView(page);
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
		CarControlActivity.showFirstGuide(this, R.id.car_cling);
	}

	public void refresh() {
		if (loading)
			return;
		loading = true;
		// With posts held, the top post's id is passed to ask for newer ones. With none, both ids
		// are 0.
		if (adapter.getCount() > 0)
			postManager.listPosts(((Post) adapter.getItem(0)).id, 0);
		else
			postManager.listPosts(0, 0);
	}

	private void loadOlder() {
		if (loading || noOlder)
			return;
		loading = true;
		// The bottom post's id goes in the second argument to ask for the page before it. The list
		// is non-empty here, since onScroll needs a count above 0.
		postManager.listPosts(0, ((Post) adapter.getItem(adapter.getCount() - 1)).id);
	}

	public void openPost(int position) {
		postManager.openPost(((Post) adapter.getItem(position)).id);
	}

	@Override
	public void onPostsLoaded(List<Post> posts, boolean newer) {
		loading = false;
		if (newer) {
			// A full page may leave a gap to the posts held, so they are dropped.
			if (posts.size() >= PostManager.PAGE_SIZE) {
				adapter.clearPosts();
				noOlder = false;
			}
			// Each newer post is passed with its index i in the page.
			for (int i = 0; i < posts.size(); i++) {
				adapter.addPost(posts.get(i), false, i);
			}
		} else {
			// A page shorter than PAGE_SIZE means the oldest post has been reached.
			noOlder = posts.size() < PostManager.PAGE_SIZE;
			for (Post post : posts) {
				adapter.addPost(post, true, 0);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPostOpened(Post post) {
		// The held copy with the same id is given the opened post at its position, so the list
		// shows its latest state. A post not in the list is only shown.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((Post) adapter.getItem(i)).id == post.id) {
				adapter.addPost(post, false, i);
				adapter.notifyDataSetChanged();
				break;
			}
		}
		postPage.setPost(post);
		setCurPagerView(postPage);
		postPage.setVisibility(VISIBLE);
	}

	@Override
	public void onPostDeleted(int id, int position) {
		// The id check confirms the position still holds that post, since the list may have
		// changed while the delete was pending.
		if (position < adapter.getCount() && ((Post) adapter.getItem(position)).id == id) {
			adapter.removePostAt(position);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPostError(String request, int ret) {
		Log.w(TAG, request + " failed: " + ret);
		if (request.equals("list"))
			loading = false;
	}

	/** A sub page that does not consume back is closed; false when none was open. */
	@Override
	public boolean onBackPressed() {
		IPagerView pagerView = getCurPagerView();
		if (pagerView != null) {
			// The open page handles back first. If it does not consume it, the page is hidden and
			// cleared as current, and back is reported as handled either way.
			if (!pagerView.onBackPressed()) {
				pagerView.setVisibility(GONE);
				setCurPagerView(null);
			}
			return true;
		}
		return false;
	}

	/** A post whole: its subject, its images, video or web page, and its comments. */
	static class PostPage extends IPagerView {
		private LinearLayout content;

		PostPage(Context context) {
			super(context);
			setBackgroundResource(R.color.white);
			// Being clickable makes the page take its own touches, so taps do not reach the list
			// beneath it.
			setClickable(true);
			content = new LinearLayout(context);
			content.setOrientation(LinearLayout.VERTICAL);
			ScrollView scrollView = new ScrollView(context);
			scrollView.addView(content);
			addView(scrollView);
		}

		void setPost(Post post) {
			content.removeAllViews();
			addText(post.author + ": " + post.subject);
			// Video and web views are 9:16 of the screen width tall. For a 1080 px wide screen
			// that is 607 px, and a web view gets twice that, 1214 px.
			int height = getResources().getDisplayMetrics().widthPixels * 9 / 16;
			for (Attachment attachment : post.attachments) {
				// Type 1 is played inline, type 2 is loaded as an image with a placeholder and an
				// error image, and any other type is opened in a web view.
				if (attachment.type == 1) {
					VideoView videoView = new VideoView(getContext());
					videoView.setMediaController(new MediaController(getContext()));
					videoView.setVideoURI(Uri.parse(attachment.url));
					content.addView(videoView, LayoutParams.MATCH_PARENT, height);
					videoView.start();
				} else if (attachment.type == 2) {
					ImageView imageView = new ImageView(getContext());
					imageView.setAdjustViewBounds(true);
					content.addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					Glide.with(getContext()).load(attachment.url).placeholder(R.drawable.thumbnail_default).error(R.drawable.thumbnail_default).into(imageView);
				} else {
					WebView webView = new WebView(getContext());
					webView.getSettings().setJavaScriptEnabled(true);
					content.addView(webView, LayoutParams.MATCH_PARENT, height * 2);
					webView.loadUrl(attachment.url);
				}
			}
			for (Comment comment : post.comments) {
				addText(comment.author + ": " + comment.msg);
			}
		}

		private void addText(String text) {
			TextView textView = new TextView(getContext());
			// The padding is 16 raw pixels, not dp.
			textView.setPadding(16, 16, 16, 16);
			textView.setText(text);
			content.addView(textView);
		}

		/** The post's views go with it, which stops a playing video. */
		@Override
		public boolean onBackPressed() {
			content.removeAllViews();
			return false;
		}
	}
}
