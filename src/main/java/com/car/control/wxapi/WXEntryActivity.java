/*
 * Receives WeChat's callbacks as a short-lived activity. onCreate hands the launching intent to
 * WXManager, which dispatches it to onResp, and then finishes at once. Sign-in answers are
 * rebroadcast with their errCode and auth code.
 */
package com.car.control.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

/**
 * WeChat's answers to sign-in and share requests. A sign-in answer goes on to LoginActivity.
 */
public class WXEntryActivity extends Activity implements com.tencent.mm.sdk.openapi.IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXManager.getInstance().handleIntent(getIntent(), this);
		finish();
	}

	/**
	 * Requests coming from WeChat are ignored.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i("CarSvc_WXEntryActivity", "onResp " + resp.getClass().getSimpleName() + " errCode=" + resp.errCode);
		if (resp instanceof SendAuth.Resp) {
			// setPackage keeps this broadcast inside the app.
			sendBroadcast(new Intent(WXLoginHepler.ACTION_WX_AUTH).setPackage(getPackageName())
					.putExtra("errCode", resp.errCode).putExtra("code", ((SendAuth.Resp) resp).code));
		}
	}
}
