// Stand-in for the WeChat app behind the WeChat SDK (com.tencent.mm.sdk), which is not served.
// Sign-in answers with the account in the stand-in's settings file (shared preferences "wechat_stub":
// openid, unionid, nickname, headimgurl), packed into the auth code that the WeChat API stand-in
// exchanges. Pay answers unpaid (-1, nothing can be paid here) unless a test's own call to setPayAnswer
// sets another answer. Shares are recorded and answered OK. Answers reach the app as WeChat's do: by
// starting its .wxapi entry activities.
package com.tencent.mm.sdk.openapi;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONObject;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WeChatStandIn implements IWXAPI {
    /** Every share request WeChat received, oldest first. */
    static final List<SendMessageToWX.Req> shares = new ArrayList<>();
    private static volatile int payAnswer = BaseResp.ErrCode.ERR_COMM;

    private final Context context;
    private String appId;

    WeChatStandIn(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The errCode that pay answers from now on; only tests call this. */
    public static void setPayAnswer(int errCode) {
        payAnswer = errCode;
    }

    @Override
    public boolean registerApp(String appId) {
        this.appId = appId;
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (appId == null) {
            return false;
        }
        SharedPreferences settings = context.getSharedPreferences("wechat_stub", Context.MODE_PRIVATE);
        Intent answer = new Intent();
        String entry = ".wxapi.WXEntryActivity";
        try {
            if (req instanceof SendAuth.Req) {
                JSONObject account = new JSONObject()
                        .put("appid", appId)
                        .put("openid", settings.getString("openid", "o6_demo_openid"))
                        .put("unionid", settings.getString("unionid", "u_demo_unionid"))
                        .put("nickname", settings.getString("nickname", "WeChat User"))
                        .put("headimgurl", settings.getString("headimgurl", "https://api.weixin.example/head/demo.png"))
                        .put("time", System.currentTimeMillis());
                String code = Base64.encodeToString(account.toString().getBytes("UTF-8"),
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                answer.putExtra("wx_type", "auth").putExtra("wx_errcode", BaseResp.ErrCode.ERR_OK)
                        .putExtra("wx_code", code);
            } else if (req instanceof SendMessageToWX.Req) {
                synchronized (shares) {
                    shares.add((SendMessageToWX.Req) req);
                }
                answer.putExtra("wx_type", "share").putExtra("wx_errcode", BaseResp.ErrCode.ERR_OK);
            } else if (req instanceof PayReq) {
                int err = payAnswer;
                answer.putExtra("wx_type", "pay").putExtra("wx_errcode", err)
                        .putExtra("wx_errstr", err == 0 ? "" : "unpaid");
                entry = ".wxapi.WXPayEntryActivity";
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        answer.setClassName(context, context.getPackageName() + entry).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(answer);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        String type = intent.getStringExtra("wx_type");
        BaseResp resp;
        if ("auth".equals(type)) {
            SendAuth.Resp r = new SendAuth.Resp();
            r.code = intent.getStringExtra("wx_code");
            resp = r;
        } else if ("share".equals(type)) {
            resp = new SendMessageToWX.Resp();
        } else if ("pay".equals(type)) {
            resp = new PayResp();
        } else {
            return false;
        }
        resp.errCode = intent.getIntExtra("wx_errcode", BaseResp.ErrCode.ERR_COMM);
        resp.errStr = intent.getStringExtra("wx_errstr");
        handler.onResp(resp);
        return true;
    }
}
