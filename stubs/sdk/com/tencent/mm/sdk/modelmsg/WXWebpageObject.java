// Stand-in for the WeChat SDK's WXWebpageObject (WeChat is another app on a phone; its SDK is
// not served): a shared web page link.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;
}
