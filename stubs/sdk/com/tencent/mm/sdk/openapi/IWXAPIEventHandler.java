// Stand-in for the WeChat SDK's IWXAPIEventHandler (WeChat is another app on a phone; its SDK is
// not served): receives what IWXAPI.handleIntent decodes.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
