// Stand-in for the Yixin SDK's BaseResp (Yixin is another app on a phone; its SDK is not served):
// Yixin's answer to a request; getType() is 1 for a share, 2 for an authorization.
package im.yixin.sdk.api;

public abstract class BaseResp {

    public int errCode;

    public String transaction;

    public abstract int getType();
}
