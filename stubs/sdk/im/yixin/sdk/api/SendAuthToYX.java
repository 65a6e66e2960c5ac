// Stand-in for the Yixin SDK's SendAuthToYX (Yixin is another app on a phone; its SDK is not
// served): the response (type 2) to an authorization request, carrying the granted code.
package im.yixin.sdk.api;

public class SendAuthToYX {

    public static class Resp extends BaseResp {

        public String code;

        @Override
        public int getType() {
            return 2;
        }
    }
}
