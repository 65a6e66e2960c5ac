// Stand-in for the Yixin SDK's BaseReq (Yixin is another app on a phone; its SDK is not served):
// a request the app sends to Yixin.
package im.yixin.sdk.api;

public abstract class BaseReq {

    public String transaction;
}
