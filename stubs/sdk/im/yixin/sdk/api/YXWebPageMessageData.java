// Stand-in for the Yixin SDK's YXWebPageMessageData (Yixin is another app on a phone; its SDK is
// not served): a shared web page link.
package im.yixin.sdk.api;

public class YXWebPageMessageData implements YXMessage.YXMessageData {

    public String webPageUrl;
}
