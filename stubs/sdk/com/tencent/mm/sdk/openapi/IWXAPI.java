// Stand-in for the WeChat SDK's IWXAPI (WeChat is another app on a phone; its SDK is not served).
// See WXAPIFactory for what sendReq does.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    /**
     * Decodes a response WeChat started the app's WXEntryActivity with and passes it to
     * handler.onResp.
     *
     * @return false when the intent holds no response
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
