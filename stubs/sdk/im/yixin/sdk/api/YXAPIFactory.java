// Stand-in for the Yixin SDK's YXAPIFactory (Yixin is another app on a phone; its SDK is not
// served). As Yixin does, it keeps the app ids registered in this process (registerApp) and
// refuses a request from an id never registered: sendRequest returns false and keeps nothing.
// The IYXAPI it makes records every other request sent to Yixin in SENT_REQUESTS, and Yixin
// answers a share request (SendMessageToYX.Req) with success: it starts the app's
// <packageName>.share.YXEntryActivity with the response in the intent, which handleIntent decodes
// into a SendMessageToYX.Resp (errCode 0, the request's transaction).
package im.yixin.sdk.api;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class YXAPIFactory {

    /**
     * Every request sent to Yixin, oldest first.
     */
    public static final List<BaseReq> SENT_REQUESTS = Collections.synchronizedList(new ArrayList<BaseReq>());

    private static final Set<String> REGISTERED = Collections.synchronizedSet(new HashSet<String>());

    private static final String EXTRA_TYPE = "yxapi_resp_type";
    private static final String EXTRA_ERR_CODE = "yxapi_resp_err_code";
    private static final String EXTRA_TRANSACTION = "yxapi_resp_transaction";

    public static IYXAPI createYXAPI(final Context context, final String appId) {
        return new IYXAPI() {
            @Override
            public boolean registerApp() {
                if (appId == null || appId.length() == 0) {
                    return false;
                }
                REGISTERED.add(appId);
                return true;
            }

            @Override
            public boolean sendRequest(BaseReq req) {
                if (!(req instanceof SendMessageToYX.Req) || !REGISTERED.contains(appId)) {
                    return false;
                }
                SENT_REQUESTS.add(req);
                final Intent intent = new Intent();
                intent.setComponent(new ComponentName(context.getPackageName(),
                        context.getPackageName() + ".share.YXEntryActivity"));
                intent.putExtra(EXTRA_TYPE, new SendMessageToYX.Resp().getType());
                intent.putExtra(EXTRA_ERR_CODE, 0);
                intent.putExtra(EXTRA_TRANSACTION, req.transaction);
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        context.startActivity(intent);
                    }
                });
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, BaseYXEntryActivity activity) {
                if (intent == null || intent.getIntExtra(EXTRA_TYPE, 0) != new SendMessageToYX.Resp().getType()) {
                    return false;
                }
                SendMessageToYX.Resp resp = new SendMessageToYX.Resp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                activity.onResp(resp);
                return true;
            }
        };
    }
}
