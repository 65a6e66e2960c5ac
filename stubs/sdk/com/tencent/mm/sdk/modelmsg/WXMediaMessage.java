// Stand-in for the WeChat SDK's WXMediaMessage (WeChat is another app on a phone; its SDK is not
// served): the shared message with its title, description, thumbnail and media (a web page).
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {

    public interface IMediaObject {
    }

    public String title;

    public String description;

    public byte[] thumbData;

    public IMediaObject mediaObject;

    /**
     * Stores the bitmap as PNG bytes in thumbData (null for no bitmap).
     */
    public void setThumbImage(Bitmap bitmap) {
        if (bitmap == null) {
            thumbData = null;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        thumbData = out.toByteArray();
    }
}
