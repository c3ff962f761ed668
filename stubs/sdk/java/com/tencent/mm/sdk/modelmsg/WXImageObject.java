// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which is not served: a shared photo on the phone.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imagePath;
}
