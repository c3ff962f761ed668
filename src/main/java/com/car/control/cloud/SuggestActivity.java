/*
 * Lets a signed-in user send feedback text. The text is posted as a URL-encoded form, together
 * with the user's id and nickname, the app version and the phone model. The post runs on its own
 * thread, and the answer comes back on the UI thread. Success shows a toast and closes the page,
 * while failure shows a toast and allows another try.
 */
package com.car.control.cloud;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.car.control.BaseActivity;
import com.car.control.R;
import com.car.control.util.HttpClient;

import java.net.URLEncoder;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the signed-in user's feedback, with the app version and phone model, to the feedback
 * service.
 */
public class SuggestActivity extends BaseActivity {
	private static final String TAG = "CarSvc_SuggestActivity";
	private static final String FEEDBACK_URL = "https://service.vendor.example/feedback";
	private EditText contentView;
	private Button sendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Signed-out users are turned away before any view is built; the return keeps the rest of
		// onCreate from running on a finishing activity.
		if (!CloudManager.getUserInfo().isLoggedIn()) {
			Toast.makeText(this, R.string.setting_suggest_need_login, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		BaseActivity.setActionBarMidtitleAndUpIndicator(this, getString(R.string.setting_suggest),
				getString(R.string.setting_fragment));
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		contentView = new EditText(this);
		contentView.setHint(R.string.suggest_hint);
		contentView.setMinLines(5);
		layout.addView(contentView);
		sendButton = new Button(this);
		sendButton.setText(R.string.message_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		layout.addView(sendButton);
		setContentView(layout);
	}

	private void send() {
		final String content = contentView.getText().toString().trim();
		if (content.isEmpty()) {
			Toast.makeText(this, R.string.msg_input_say_something, Toast.LENGTH_SHORT).show();
			return;
		}
		// Disabled while the post runs so that it cannot be sent twice; both outcomes enable it
		// again.
		sendButton.setEnabled(false);
		// The user and version are read on the UI thread before the background thread starts.
		final CloudManager.UserInfo user = CloudManager.getUserInfo();
		final String version = versionName();
		new Thread("feedback") {
			@Override
			public void run() {
				// Each value is percent-encoded, so an "&" or "=" in the text cannot split the
				// form: "a&b" is sent as "a%26b".
				final boolean sent = post("uid=" + encode(user.userId) + "&nickname=" + encode(user.nickname)
						+ "&content=" + encode(content) + "&version=" + encode(version) + "&model=" + encode(Build.MODEL));
				// Toasts, the button and finish must be touched on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sendButton.setEnabled(true);
						if (sent) {
							Toast.makeText(SuggestActivity.this, R.string.suggest_sent, Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(SuggestActivity.this, R.string.msg_upload_failed, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	private String versionName() {
		try {
			// If the lookup fails in any way, the version is "" and the feedback is still sent.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	private static String encode(String value) {
		try {
			// A null value becomes an empty field, and an encoding failure also gives "".
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/** true when the service answered ret 0. */
	private static boolean post(String form) {
		String answer = HttpClient.fetch(FEEDBACK_URL,
				Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded"), form);
		Log.i(TAG, "feedback answer " + answer);
		try {
			// A null answer, an answer that is not JSON, or one without ret (the default is -1)
			// all count as failure.
			return answer != null && new JSONObject(answer).optInt("ret", -1) == 0;
		} catch (JSONException e) {
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
