// Stand-in for the WeChat SDK's WXAPIFactory (WeChat is another app on a phone; its SDK is not
// served). As WeChat does, it keeps the app ids registered in this process (registerApp) and
// refuses a request from an id never registered: sendReq returns false and keeps nothing.
// The IWXAPI it makes records every other request sent to WeChat in SENT_REQUESTS, and WeChat
// answers a share request (SendMessageToWX.Req) with success: it starts the app's
// <packageName>.wxapi.WXEntryActivity with the response in the intent, which handleIntent decodes
// into a SendMessageToWX.Resp (errCode ERR_OK, the request's transaction).
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WXAPIFactory {

    /**
     * Every request sent to WeChat, oldest first.
     */
    public static final List<BaseReq> SENT_REQUESTS = Collections.synchronizedList(new ArrayList<BaseReq>());

    private static final Set<String> REGISTERED = Collections.synchronizedSet(new HashSet<String>());

    private static final String EXTRA_ERR_CODE = "wxapi_resp_err_code";
    private static final String EXTRA_TRANSACTION = "wxapi_resp_transaction";

    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                if (id == null || id.length() == 0) {
                    return false;
                }
                REGISTERED.add(id);
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!(req instanceof SendMessageToWX.Req) || !REGISTERED.contains(appId)) {
                    return false;
                }
                SENT_REQUESTS.add(req);
                final Intent intent = new Intent();
                intent.setComponent(new ComponentName(context.getPackageName(),
                        context.getPackageName() + ".wxapi.WXEntryActivity"));
                intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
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
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
