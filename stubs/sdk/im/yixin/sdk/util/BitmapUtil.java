// Stand-in for the Yixin SDK's BitmapUtil (Yixin is another app on a phone; its SDK is not
// served): a bitmap as PNG bytes.
package im.yixin.sdk.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

    /**
     * @return the PNG bytes, or null for no bitmap; the bitmap is recycled when needRecycle is set
     */
    public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }
}
