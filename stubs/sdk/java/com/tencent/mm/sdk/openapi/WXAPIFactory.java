// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which is not served: makes the handle on WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        WeChatStandIn api = new WeChatStandIn(context);
        if (appId != null) {
            api.registerApp(appId);
        }
        return api;
    }
}
