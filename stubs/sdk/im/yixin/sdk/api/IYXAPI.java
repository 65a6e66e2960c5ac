// Stand-in for the Yixin SDK's IYXAPI (Yixin is another app on a phone; its SDK is not served).
// See YXAPIFactory for what sendRequest does.
package im.yixin.sdk.api;

import android.content.Intent;

public interface IYXAPI {

    boolean registerApp();

    boolean sendRequest(BaseReq req);

    /**
     * Decodes a response Yixin started the app's entry activity with and passes it to
     * activity.onResp.
     *
     * @return false when the intent holds no response
     */
    boolean handleIntent(Intent intent, BaseYXEntryActivity activity);
}
