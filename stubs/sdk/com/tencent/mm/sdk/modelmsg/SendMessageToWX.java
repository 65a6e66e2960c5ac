// Stand-in for the WeChat SDK's SendMessageToWX (WeChat is another app on a phone; its SDK is not
// served): the share request to a chat or to the timeline, and its response.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendMessageToWX {

    public static class Req extends BaseReq {

        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;

        public int scene = WXSceneSession;
    }

    public static class Resp extends BaseResp {
    }
}
