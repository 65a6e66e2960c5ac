// Stand-in for the Yixin SDK's YXAPIBaseBroadcastReceiver (Yixin is another app on a phone; its
// SDK is not served): when Yixin asks apps to refresh (the receiver's manifest action), the app
// registers again with its getAppId().
package im.yixin.sdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class YXAPIBaseBroadcastReceiver extends BroadcastReceiver {

    protected abstract String getAppId();

    @Override
    public void onReceive(Context context, Intent intent) {
        YXAPIFactory.createYXAPI(context, getAppId()).registerApp();
    }
}
