// Stand-in for the Yixin SDK's SendMessageToYX (Yixin is another app on a phone; its SDK is not
// served): the share request (scene 0 = a friend, 1 = the timeline) and its response (type 1).
package im.yixin.sdk.api;

public class SendMessageToYX {

    public static class Req extends BaseReq {

        public YXMessage message;

        public int scene;
    }

    public static class Resp extends BaseResp {

        @Override
        public int getType() {
            return 1;
        }
    }
}
