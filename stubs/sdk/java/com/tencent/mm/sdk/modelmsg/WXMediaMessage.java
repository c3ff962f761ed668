// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which is not served: the content of a share.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    /** What a share carries: a web page, a photo or a file. */
    public interface IMediaObject {
    }

    public WXMediaMessage(IMediaObject object) {
        mediaObject = object;
    }
}
