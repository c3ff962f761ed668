package com.car.control.wxapi;

import java.io.ByteArrayOutputStream;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXFileObject;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;


/**
 * The app's requests to WeChat: sign-in, shares (web pages, photos, files) and pay. WeChat
 * answers through WXEntryActivity and WXPayEntryActivity.
 */
public class WXManager {
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	public static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";
	private static WXManager instance;
	private final IWXAPI api;

	private WXManager(Context context) {
		api = WXAPIFactory.createWXAPI(context, APP_ID, true);
		api.registerApp(APP_ID);
	}

	/** Registers the app with WeChat; runs at app start. */
	public static void init(Context context) {
		instance = new WXManager(context.getApplicationContext());
	}

	public static WXManager getInstance() {
		return instance;
	}

	/** Asks WeChat to sign the user in; the answer carries an auth code. */
	public boolean sendLoginReq() {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "carcontrol_login";
		return api.sendReq(req);
	}

	public boolean shareWebPage(boolean timeline, String url, String title, String desc, Bitmap thumb) {
		WXWebpageObject page = new WXWebpageObject();
		page.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(page);
		msg.title = title;
		msg.description = desc;
		if (thumb != null) {
			// WeChat takes thumbnails up to 32 KB
			Bitmap scaled = Bitmap.createScaledBitmap(thumb, 120, 120, true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
			msg.thumbData = out.toByteArray();
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		boolean sent = api.sendReq(req);
		Log.i("CarSvc_WXManager", "shareWebPage " + url + " timeline=" + timeline + " sent=" + sent);
		return sent;
	}

	/** Shares a photo on the phone to a chat or the timeline. */
	public boolean shareImage(boolean timeline, String path) {
		WXImageObject image = new WXImageObject();
		image.imagePath = path;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "img" + System.currentTimeMillis();
		req.message = new WXMediaMessage(image);
		req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		return api.sendReq(req);
	}

	/** Shares a file on the phone, such as a video, to a chat; the timeline takes no files. */
	public boolean shareFile(String path, String title) {
		WXFileObject file = new WXFileObject();
		file.filePath = path;
		WXMediaMessage msg = new WXMediaMessage(file);
		msg.title = title;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "file" + System.currentTimeMillis();
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		return api.sendReq(req);
	}

	public boolean sendPayReq(PayReq req) {
		Log.i("CarSvc_WXManager", "sendPayReq prepayId=" + req.prepayId);
		return api.sendReq(req);
	}

	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		return api.handleIntent(intent, handler);
	}
}
