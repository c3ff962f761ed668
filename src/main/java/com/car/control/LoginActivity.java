/*
 * The button, or the auto_login extra, calls login, which marks the cloud manager busy and asks
 * WeChat. authReceiver gets the answer as a broadcast, fetches the user for the returned code on a
 * worker thread, and goes back to the UI thread to succeed or fail. The busy flag is cleared on
 * failure, on success and in onDestroy.
 */
package com.car.control;

import org.json.JSONObject;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.car.control.cloud.CloudManager;
import com.car.control.wxapi.WXLoginHepler;
import com.car.control.wxapi.WXManager;

/**
 * Sign-in with WeChat. The "auto_login" extra asks WeChat at once; a successful answer fills the
 * user, opens the user's cloud store and returns to the main screen.
 */
public class LoginActivity extends Activity {
	private static final String TAG = "CarSvc_LoginActivity";
	/**
	 * Disabled while a sign-in is under way and enabled again on failure.
	 */
	private Button loginButton;

	private final BroadcastReceiver authReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int errCode = intent.getIntExtra("errCode", -1);
			final String code = intent.getStringExtra("code");
			Log.i(TAG, "WeChat auth errCode=" + errCode);
			// A missing errCode reads as -1, so an answer without one counts as a failure.
			if (errCode != 0 || code == null) {
				onLoginFailed();
				return;
			}
			// fetchUser runs on its own thread; its result comes back with runOnUiThread because
			// both outcomes touch the views.
			new Thread("wx-login") {
				@Override
				public void run() {
					final JSONObject user = WXLoginHepler.fetchUser(code);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (user == null) {
								onLoginFailed();
							} else {
								onLoginSucceeded(user);
							}
						}
					});
				}
			}.start();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setGravity(Gravity.CENTER);
		loginButton = new Button(this);
		loginButton.setText(R.string.login_wechat);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		root.addView(loginButton);
		setContentView(root);
		// Registered before login can run, so WeChat's answer is not missed.
		registerReceiver(authReceiver, new IntentFilter(WXLoginHepler.ACTION_WX_AUTH), Context.RECEIVER_NOT_EXPORTED);
		if (getIntent().getBooleanExtra("auto_login", false)) {
			login();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(authReceiver);
		CloudManager.getInstance().setBusy(false);
		super.onDestroy();
	}

	private void login() {
		loginButton.setEnabled(false);
		CloudManager.getInstance().setBusy(true);
		Toast.makeText(this, R.string.msg_cloud_open_wechat, Toast.LENGTH_SHORT).show();
		// When the request can't be sent, no answer will come, so it fails at once.
		if (!WXManager.getInstance().sendLoginReq()) {
			onLoginFailed();
		}
	}

	private void onLoginFailed() {
		CloudManager.getInstance().setBusy(false);
		loginButton.setEnabled(true);
		Toast.makeText(this, R.string.msg_operation_need_login, Toast.LENGTH_SHORT).show();
	}

	private void onLoginSucceeded(JSONObject user) {
		CloudManager.UserInfo info = CloudManager.getUserInfo();
		info.unionid = user.optString("unionid");
		// userId is the unionid; AdDeviceInfo.clientId hashes this value.
		info.userId = info.unionid;
		info.nickname = user.optString("nickname");
		info.headImageUrl = user.optString("headimgurl");
		info.token = user.optString("access_token");
		// Saved before the cloud client opens for this user.
		info.save();
		CloudManager.openCloudClient();
		CloudManager.getInstance().setBusy(false);
		Log.i(TAG, "signed in as " + info.nickname);
		// setPackage keeps the broadcast inside this app.
		sendBroadcast(new Intent(WXLoginHepler.ACTION_WX_LOGIN_SUCCESS).setPackage(getPackageName()));
		// Back to the main screen: the one below this screen, or a new one when signing out closed it.
		startActivity(new Intent(this, CarControlActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		finish();
	}
}
