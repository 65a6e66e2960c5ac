// Stand-in for the WeChat SDK's BaseReq (WeChat is another app on a phone; its SDK is not
// served): a request the app sends to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public String transaction;
}
