// Stand-in for the WeChat SDK's BaseResp (WeChat is another app on a phone; its SDK is not
// served): WeChat's answer to a request, handed to IWXAPIEventHandler.onResp.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;

    public String transaction;
}
