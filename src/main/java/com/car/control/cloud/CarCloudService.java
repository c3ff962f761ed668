/*
 * Keeps the websocket to the cloud server open while a user is signed in. setLoggedIn opens or
 * closes it. A listener on the connection sends the login on one state change, stores the profile
 * on another and schedules a reopen after a drop. Alarm messages that arrive become system
 * notifications. The service is sticky and hands itself out through the binder, so pages can
 * register their own connection listeners.
 */
package com.car.control.cloud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.car.cloud.AlarmMessage;
import com.car.cloud.CloudClient;
import com.car.cloud.CloudEventListener;
import com.car.cloud.WebSocketUtil;
import com.car.control.R;
import com.car.control.monitor.AlarmListAdapter;
import com.car.control.wxapi.WXLoginHepler;

/**
 * Owns the cloud connection while a user is signed in: opens it, logs in once it is open, and
 * reopens it after a drop. Started as well as bound, so it outlives the cloud page.
 */
public class CarCloudService extends Service implements WXLoginHepler.WXLoginListener {
	private static final String TAG = "CarSvc_CarCloudService";
	/** The vendor's cloud server. */
	public static final String CLOUD_SERVER = "ws://cloud.vendor.example:8080/";
	public static final int ALARM_NOTIFICATION_ID = 100;
	/**
	 * Delay in milliseconds before a dropped connection is reopened.
	 */
	private static final long RECONNECT_DELAY = 3000;

	private final IBinder binder = new CloudServiceBinder();
	private final Handler handler = new Handler();
	private WXLoginHepler loginHelper;
	/**
	 * Whether a user is signed in. It is read when the reconnect runs and when the connection
	 * state changes.
	 */
	private boolean loggedIn;

	public class CloudServiceBinder extends Binder {
		public CarCloudService getService() {
			return CarCloudService.this;
		}
	}

	private final Runnable reconnect = new Runnable() {
		@Override
		public void run() {
			// Checked again when the delay ends, because a sign-out or another open may have
			// happened meanwhile.
			if (loggedIn && WebSocketUtil.getConnState() == 0) {
				Log.i(TAG, "reconnect");
				WebSocketUtil.getInstance().open(CLOUD_SERVER);
			}
		}
	};

	private final CloudEventListener connectionListener = new CloudEventListener() {
		@Override
		public void onConnStateChanged(int state) {
			Log.i(TAG, "onConnStateChanged " + state + " loggedIn=" + loggedIn);
			CloudManager.UserInfo user = CloudManager.getUserInfo();
			// The login carries the stored user profile and the app's version name.
			if (state == 1 && loggedIn && user.isLoggedIn()) {
				WebSocketUtil.getInstance().login(user.userId, user.nickname, user.headImageUrl, getVersionName());
			} else if (state == 2) {
				CloudClient client = CloudManager.getCloudClient();
				if (client != null) {
					// The profile is copied into the signed-in user's store when one is open.
					client.putValue("login_nickname", user.nickname);
					client.putValue("login_headimgurl", user.headImageUrl);
				}
			} else if (state == 0 && loggedIn && user.isLoggedIn()) {
				// Any pending attempt is removed first, so repeated drops leave a single reopen
				// pending.
				handler.removeCallbacks(reconnect);
				handler.postDelayed(reconnect, RECONNECT_DELAY);
			}
		}

		@Override
		public void onNewMessage(AlarmMessage msg) {
			// Only "alarm" messages raise a notification; other types are left to the registered
			// listeners.
			if (msg.type.equals("alarm")) {
				notifyAlarm(msg);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The listener is added before setLoggedIn opens the connection, so the first state change
		// is heard.
		WebSocketUtil.getInstance().addListener(connectionListener);
		loginHelper = new WXLoginHepler(this, this);
		setLoggedIn(CloudManager.getUserInfo().isLoggedIn());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(reconnect);
		loginHelper.release();
		// The listener is removed before disconnecting, so the closing state cannot schedule
		// another reopen.
		WebSocketUtil.getInstance().removeListener(connectionListener);
		WebSocketUtil.getInstance().disconnect();
		super.onDestroy();
	}

	@Override
	public void onWXLoginSuccess() {
		setLoggedIn(true);
	}

	public void setLoggedIn(boolean loggedIn) {
		// The flag is set before disconnecting, so the listener sees false when the close arrives
		// and does not reopen.
		this.loggedIn = loggedIn;
		if (loggedIn) {
			// The connection is opened only from state 0, so an open or opening connection is not
			// opened twice.
			if (WebSocketUtil.getConnState() == 0) {
				WebSocketUtil.getInstance().open(CLOUD_SERVER);
			}
		} else {
			handler.removeCallbacks(reconnect);
			WebSocketUtil.getInstance().disconnect();
		}
	}

	public void registerListener(CloudEventListener listener) {
		WebSocketUtil.getInstance().addListener(listener);
	}

	public void unregisterListener(CloudEventListener listener) {
		WebSocketUtil.getInstance().removeListener(listener);
	}

	private void notifyAlarm(AlarmMessage msg) {
		String text = AlarmListAdapter.getAlarmText(this, msg);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Creating a channel that already exists leaves it in place, so calling this for every
		// alarm is harmless.
		nm.createNotificationChannel(new NotificationChannel("cloud_alarm", getString(R.string.menu_notification),
				NotificationManager.IMPORTANCE_HIGH));
		Notification.Builder builder = new Notification.Builder(this, "cloud_alarm")
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setAutoCancel(true);
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
		}
		// All alarms share one notification id, so each new alarm replaces the one shown before.
		nm.notify(ALARM_NOTIFICATION_ID, builder.build());
	}

	private String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			// An empty version name is sent if the package info cannot be read.
			return "";
		}
	}
}
