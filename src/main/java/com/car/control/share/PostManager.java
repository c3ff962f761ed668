package com.car.control.share;

import android.net.Uri;
import android.util.Log;

import com.car.control.util.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists, opens and deletes forum posts. Requests run off the main thread; the answers come back to
 * the listener on the main thread.
 */
public class PostManager {
	private static final String TAG = "Car_PostManager";
	static final String FORUM_URL = "http://cloud.example/forum/";
	public static final int PAGE_SIZE = 10;

	public interface PostListener {
		/** newer: the posts are newer than afterId given to listPosts, newest first. */
		void onPostsLoaded(List<Post> posts, boolean newer);

		void onPostOpened(Post post);

		void onPostDeleted(int id, int position);

		/** request is "list", "open" or "delete". */
		void onPostError(String request, int ret);
	}

	private PostListener listener;

	public PostManager(PostListener listener) {
		this.listener = listener;
	}

	/**
	 * With afterId > 0 the newest page of posts newer than it; otherwise the page of posts older
	 * than beforeId, or the newest page when beforeId is 0.
	 */
	public void listPosts(final int afterId, int beforeId) {
		Uri.Builder builder = Uri.parse(FORUM_URL + "list").buildUpon()
				.appendQueryParameter("count", String.valueOf(PAGE_SIZE));
		if (afterId > 0)
			builder.appendQueryParameter("after", String.valueOf(afterId));
		else if (beforeId > 0)
			builder.appendQueryParameter("before", String.valueOf(beforeId));
		request("list", builder.build().toString(), new Answer() {
			@Override
			public void onAnswer(JSONObject object) throws Exception {
				List<Post> posts = new ArrayList<Post>();
				JSONArray array = object.getJSONArray("posts");
				for (int i = 0; i < array.length(); i++) {
					Post post = Post.fromJson(array.getJSONObject(i));
					if (post != null)
						posts.add(post);
				}
				listener.onPostsLoaded(posts, afterId > 0);
			}
		});
	}

	/** Counts a view of the post and fetches it whole, with its comments. */
	public void openPost(int id) {
		request("open", url("open", null, id), new Answer() {
			@Override
			public void onAnswer(JSONObject object) throws Exception {
				Post post = Post.fromJson(object.getJSONObject("post"));
				if (post != null)
					listener.onPostOpened(post);
			}
		});
	}

	public void deletePost(String token, final int id, final int position) {
		request("delete", url("delete", token, id), new Answer() {
			@Override
			public void onAnswer(JSONObject object) {
				listener.onPostDeleted(id, position);
			}
		});
	}

	private String url(String request, String token, int id) {
		Uri.Builder builder = Uri.parse(FORUM_URL + request).buildUpon()
				.appendQueryParameter("postid", String.valueOf(id));
		if (token != null)
			builder.appendQueryParameter("token", token);
		return builder.build().toString();
	}

	private interface Answer {
		void onAnswer(JSONObject object) throws Exception;
	}

	/** ret -1 means no answer or an unreadable one. */
	private void request(final String request, String url, final Answer answer) {
		HttpClient.getInstance().get(url, new HttpClient.HttpCallback() {
			@Override
			public void onHttpResponse(String result) {
				int ret = -1;
				try {
					if (result != null) {
						JSONObject object = new JSONObject(result);
						ret = object.optInt("ret", -1);
						if (ret == 0) {
							answer.onAnswer(object);
							return;
						}
					}
				} catch (Exception e) {
					Log.e(TAG, request + " answer: " + result, e);
				}
				Log.w(TAG, request + " failed, ret " + ret);
				listener.onPostError(request, ret);
			}
		});
	}
}
