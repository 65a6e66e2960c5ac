// Stand-in for the Yixin SDK's YXMessage (Yixin is another app on a phone; its SDK is not
// served): the shared message with its title, description, thumbnail bytes and data (a web page).
package im.yixin.sdk.api;

public class YXMessage {

    public interface YXMessageData {
    }

    public String title;

    public String description;

    public byte[] thumbData;

    public YXMessageData messageData;
}
