// Stand-in for the Yixin SDK's BaseYXEntryActivity (Yixin is another app on a phone; its SDK is
// not served): the app's entry screen for Yixin's answers. It hands the starting intent to
// getIYXAPI().handleIntent, which calls onResp; an intent without a response just closes it.
package im.yixin.sdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class BaseYXEntryActivity extends Activity {

    public abstract void onReq(BaseReq req);

    public abstract void onResp(BaseResp resp);

    protected abstract IYXAPI getIYXAPI();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        if (!getIYXAPI().handleIntent(intent, this)) {
            finish();
        }
    }
}
