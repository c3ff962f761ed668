// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which is not served: a shared file on the phone.
package com.tencent.mm.sdk.modelmsg;

public class WXFileObject implements WXMediaMessage.IMediaObject {
    public String filePath;
}
