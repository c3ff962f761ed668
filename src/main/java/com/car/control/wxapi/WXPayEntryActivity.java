package com.car.control.wxapi;

import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * WeChat Pay's answer, passed on to the shop page as "action_carassist_pay_resp".
 */
public class WXPayEntryActivity extends WXEntryActivity {

	@Override
	public void onResp(BaseResp resp) {
		Log.i("CarSvc_WXPayEntryActivity", "pay errCode=" + resp.errCode + " errStr=" + resp.errStr);
		sendBroadcast(new Intent("action_carassist_pay_resp").setPackage(getPackageName())
				.putExtra("errCode", resp.errCode).putExtra("errStr", resp.errStr));
	}
}
