package com.car.control.wxapi;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.car.control.util.HttpClient;

/**
 * WeChat sign-in: turns WeChat's auth code into the user's profile, and tells listeners when a
 * sign-in has completed.
 */
public class WXLoginHepler {
	/** WeChat's answer to a sign-in request: extras "errCode" and "code". */
	public static final String ACTION_WX_AUTH = "com.car.control.action_wx_auth";
	/** A sign-in completed and the user is filled in. */
	public static final String ACTION_WX_LOGIN_SUCCESS = "com.car.control.action_wx_login_success";
	private static final String API = "https://api.weixin.example/sns/";

	public interface WXLoginListener {
		void onWXLoginSuccess();
	}

	private final Context context;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			listener.onWXLoginSuccess();
		}
	};
	private final WXLoginListener listener;

	public WXLoginHepler(Context context, WXLoginListener listener) {
		this.context = context;
		this.listener = listener;
		context.registerReceiver(receiver, new IntentFilter(ACTION_WX_LOGIN_SUCCESS), Context.RECEIVER_NOT_EXPORTED);
	}

	public void release() {
		context.unregisterReceiver(receiver);
	}

	/**
	 * Exchanges an auth code for an access token and then the user's profile (openid, unionid,
	 * nickname, headimgurl, plus the access_token). Blocks; null on any failure.
	 */
	public static JSONObject fetchUser(String code) {
		try {
			JSONObject token = get(API + "oauth2/access_token?appid=" + WXManager.APP_ID + "&secret=" + WXManager.APP_SECRET
					+ "&code=" + URLEncoder.encode(code, "UTF-8") + "&grant_type=authorization_code");
			if (token.has("errcode")) {
				Log.w("CarSvc_WXLoginHepler", "access_token: " + token);
				return null;
			}
			JSONObject user = get(API + "userinfo?access_token=" + URLEncoder.encode(token.getString("access_token"), "UTF-8")
					+ "&openid=" + URLEncoder.encode(token.getString("openid"), "UTF-8"));
			if (user.has("errcode")) {
				Log.w("CarSvc_WXLoginHepler", "userinfo: " + user);
				return null;
			}
			return user.put("access_token", token.getString("access_token"));
		} catch (IOException | JSONException e) {
			Log.w("CarSvc_WXLoginHepler", "fetchUser", e);
			return null;
		}
	}

	private static JSONObject get(String url) throws IOException, JSONException {
		String body = HttpClient.fetch(url, null, null);
		if (body == null) {
			throw new IOException("no answer from " + url);
		}
		return new JSONObject(body);
	}
}
