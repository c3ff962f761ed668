package com.car.control.cloud;

import java.util.Locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.car.cloud.CloudClient;
import com.car.cloud.DeviceInfo;
import com.car.cloud.WebSocketUtil;

/**
 * Holds the signed-in user, that user's cloud store and the edition flags of the app.
 */
public class CloudManager {
	private static final String TAG = "CarSvc_CloudManager";
	private static final String USER_PREFS = "cloud_user";

	private static CloudManager instance;
	private static Context context;
	private static final UserInfo userInfo = new UserInfo();
	private static CloudClient cloudClient;
	private boolean busy;

	public static class UserInfo {
		public String userId = "";
		public String unionid = "";
		public String nickname = "";
		public String headImageUrl = "";
		public String token = "";

		public boolean isLoggedIn() {
			return !userId.isEmpty();
		}

		/** WeChat sign-in binds no cloud account of the other kinds. */
		public boolean hasPrimaryAccount() {
			return false;
		}

		public boolean hasSecondaryAccount() {
			return false;
		}

		/** Keeps the account for the next start. */
		public void save() {
			context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE).edit().putString("userId", userId)
					.putString("unionid", unionid).putString("nickname", nickname)
					.putString("headImageUrl", headImageUrl).putString("token", token).apply();
		}

		/** Forgets the account, its unread notices and its cloud store, and closes the connection. */
		public void logout() {
			Log.i(TAG, "logout " + userId);
			userId = unionid = nickname = headImageUrl = token = "";
			context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
			for (int category : new int[] {CloudEventHub.NOTICE_MONITOR, CloudEventHub.NOTICE_CHAT, CloudEventHub.NOTICE_SYSTEM}) {
				CloudEventHub.getInstance().clearNotices(category, null);
			}
			synchronized (CloudManager.class) {
				if (cloudClient != null) {
					cloudClient.clear();
					cloudClient = null;
				}
			}
			if (WebSocketUtil.getInstance() != null) {
				WebSocketUtil.getInstance().disconnect();
			}
		}
	}

	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
		instance = new CloudManager();
		cloudClient = null;
		SharedPreferences sp = context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
		userInfo.userId = sp.getString("userId", "");
		userInfo.unionid = sp.getString("unionid", "");
		userInfo.nickname = sp.getString("nickname", "");
		userInfo.headImageUrl = sp.getString("headImageUrl", "");
		userInfo.token = sp.getString("token", "");
		openCloudClient();
	}

	public static CloudManager getInstance() {
		return instance;
	}

	public static Context getContext() {
		return context;
	}

	public static UserInfo getUserInfo() {
		return userInfo;
	}

	/** Opens the signed-in user's store; the store stays closed while nobody is signed in. */
	public static synchronized void openCloudClient() {
		if (userInfo.isLoggedIn() && (cloudClient == null || !cloudClient.getSelfId().equals(userInfo.userId))) {
			cloudClient = new CloudClient(context, userInfo.userId);
		}
	}

	/** The signed-in user's store, or null. */
	public static synchronized CloudClient getCloudClient() {
		return cloudClient;
	}

	/** The selected device, or null. */
	public static DeviceInfo getCurrentDevice() {
		CloudClient client = getCloudClient();
		return client != null ? client.getCurrentDevice() : null;
	}

	/** The selected device's serial, "" when there is none. */
	public static String getCurrentSn() {
		DeviceInfo device = getCurrentDevice();
		return device != null ? device.sn : "";
	}

	private String getEdition() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("edition", "dvr");
	}

	public boolean isDvrEdition() {
		return getEdition().equals("dvr");
	}

	public boolean isGlobalEdition() {
		return getEdition().equals("global");
	}

	public boolean isPartnerEdition() {
		return getEdition().equals("partner");
	}

	/** A phone whose locale's country is not China; it is also offered Facebook and YouTube sharing. */
	public boolean isOverseasVersion() {
		return !Locale.CHINA.getCountry().equals(Locale.getDefault().getCountry());
	}

	/** Ad-free mode, a setting. */
	public boolean isEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ad_free", false);
	}

	/** A WeChat sign-in is under way. */
	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}
}
