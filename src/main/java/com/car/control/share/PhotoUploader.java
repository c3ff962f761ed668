/*
 * Runs one upload at a time on a background thread. Each file is posted as a raw body to the
 * upload endpoint and its attachment JSON is collected. The attachments then go with the post's
 * text in a form to the publish endpoint. The uploaded map outlives each run, so calling start
 * again reuses earlier attachments instead of resending those files. cancel sets a flag that post
 * checks before connecting and between chunks, and it disconnects the open connection; report
 * drops any listener call delivered after cancelling.
 */
package com.car.control.share;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads a post's files to the forum one by one, then publishes the post. The listener hears, on
 * the main thread: status 0 while connecting, status 1 with each item's progress 0..100, status 2
 * while publishing and 100 with the new post's id once published; progress -1 means it failed.
 * After a failure start runs again, skipping the items already uploaded.
 */
public class PhotoUploader {
	private static final String TAG = "CarSvc_PhotoUploader";
	private static final String UPLOAD_URL = PostManager.FORUM_URL + "upload";
	private static final String PUBLISH_URL = PostManager.FORUM_URL + "publish";
	
	public static final int STATUS_CONNECTING = 0;
	public static final int STATUS_UPLOADING = 1;
	public static final int STATUS_PUBLISHING = 2;
	
	public static class UploadItem {
		public String path;
		public int type;
	}
	
	public static class UploadRequest {
		public int type;
		public String userId;
		public String content;
		public String location;
		public List<UploadItem> items = new ArrayList<UploadItem>();
	}
	
	public interface UploadListener {
		void onUploadProgress(UploadItem item, int status, int progress, int postId);
	}
	
	private final UploadRequest request;
	/** Attachment JSON of each uploaded item, kept across attempts. */
	private final Map<UploadItem, JSONObject> uploaded = new HashMap<UploadItem, JSONObject>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled = false;
	/**
	 * Set only while post has a connection open, so cancel on another thread can disconnect it.
	 */
	private volatile HttpURLConnection connection;
	private Thread thread;
	private UploadListener listener;
	
	public PhotoUploader(UploadRequest request) {
		this.request = request;
	}
	
	public synchronized void start(final UploadListener listener) {
		// A running upload is left alone, and the listener passed in that case is ignored.
		if (thread != null && thread.isAlive()) {
			return;
		}
		// Reset so that a run started after cancel can go ahead.
		cancelled = false;
		this.listener = listener;
		thread = new Thread("PhotoUploader") {
			@Override
			public void run() {
				upload();
			}
		};
		thread.start();
	}
	
	public void cancel() {
		cancelled = true;
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}
	
	private void upload() {
		UploadItem current = null;
		int status = STATUS_CONNECTING;
		try {
			report(null, STATUS_CONNECTING, 0, 0);
			status = STATUS_UPLOADING;
			JSONArray attachments = new JSONArray();
			for (UploadItem item : request.items) {
				current = item;
				if (!uploaded.containsKey(item)) {
					// Only items not yet in uploaded are sent; on a retry after item 3 failed,
					// items 1 and 2 are reused and only item 3 onward goes out.
					uploaded.put(item, uploadFile(item));
				}
				// Reported for reused items too, so the listener sees 100 for every item in each
				// run.
				report(item, STATUS_UPLOADING, 100, 0);
				attachments.put(uploaded.get(item));
			}
			// Cleared so that a failure while publishing is reported with no item.
			current = null;
			status = STATUS_PUBLISHING;
			report(null, STATUS_PUBLISHING, 0, 0);
			String form = "userid=" + encode(request.userId) + "&type=" + request.type
					+ "&content=" + encode(request.content) + "&location=" + encode(request.location)
					+ "&attachments=" + encode(attachments.toString());
			JSONObject answer = post(PUBLISH_URL, "application/x-www-form-urlencoded",
					form.getBytes("UTF-8"), null, null);
			// getInt throws when the reply has no postid, which is then reported as a publishing
			// failure.
			report(null, STATUS_PUBLISHING, 100, answer.getInt("postid"));
		} catch (Exception e) {
			Log.w(TAG, "upload failed", e);
			// status tells which stage failed; current is the item being uploaded, or null while
			// connecting or publishing.
			report(current, status, -1, 0);
		}
	}
	
	private JSONObject uploadFile(UploadItem item) throws Exception {
		File file = new File(item.path);
		String url = UPLOAD_URL + "?userid=" + encode(request.userId) + "&type=" + item.type
				+ "&name=" + encode(file.getName());
		// The file name and type travel in the query string because the body is the bare file
		// bytes.
		return post(url, "application/octet-stream", null, file, item).getJSONObject("attachment");
	}
	
	/** Posts body, or the file with progress reports for item; answers the reply's JSON if ret is 0. */
	private JSONObject post(String url, String contentType, byte[] body, File file, UploadItem item) throws Exception {
		// Checked before opening, so a cancel between requests stops the next one.
		if (cancelled) {
			throw new InterruptedException("cancelled");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Published before any blocking write or read, so cancel can interrupt them.
		connection = conn;
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", contentType);
			long length = body != null ? body.length : file.length();
			// Fixed-length streaming sends the body without buffering it all in memory; the bytes
			// written must match this length.
			conn.setFixedLengthStreamingMode(length);
			OutputStream out = conn.getOutputStream();
			if (body != null) {
				out.write(body);
			} else {
				InputStream in = new FileInputStream(file);
				byte[] buf = new byte[16 * 1024];
				long sent = 0;
				int lastProgress = -1;
				int n;
				try {
					while ((n = in.read(buf)) > 0) {
						if (cancelled) {
							throw new InterruptedException("cancelled");
						}
						out.write(buf, 0, n);
						sent += n;
						// Capped at 99 so that 100 comes only after the server accepts the file: 8
						// MB sent of 16 MB gives 49; Math.max guards a zero length.
						int progress = (int) (sent * 99 / Math.max(1, length));
						// Reports only when the percentage changes, so at most about 100 posts
						// reach the main thread per file.
						if (progress != lastProgress) {
							lastProgress = progress;
							report(item, STATUS_UPLOADING, progress, 0);
						}
					}
				} finally {
					in.close();
				}
			}
			out.close();
			// Any status other than 200 fails the request, including other 2xx codes.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IllegalStateException(url + " answered " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				reply.write(buf, 0, n);
			}
			in.close();
			JSONObject answer = new JSONObject(reply.toString("UTF-8"));
			// A missing ret counts as -1, so only an explicit ret of 0 succeeds.
			if (answer.optInt("ret", -1) != 0) {
				throw new IllegalStateException(url + " refused: " + answer);
			}
			return answer;
		} finally {
			// Cleared in finally so that a later cancel does not touch this finished connection.
			connection = null;
			conn.disconnect();
		}
	}
	
	private void report(final UploadItem item, final int status,
			final int progress, final int postId) {
		// Captured now so the posted runnable uses the listener of this run.
		final UploadListener listener = this.listener;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked on the main thread at delivery, so reports queued before cancel are
				// dropped too.
				if (!cancelled && listener != null) {
					listener.onUploadProgress(item, status, progress, postId);
				}
			}
		});
	}
	
	private static String encode(String value) throws Exception {
		// Null becomes an empty value; UTF-8 form encoding turns spaces into plus signs.
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
