// Stand-in for the QQ SDK's Tencent (QQ is another app on a phone; its SDK is not served).
// shareToQQ / shareToQzone record the share (a copy of its Bundle in SHARED_TO_QQ /
// SHARED_TO_QZONE) and QQ answers on the main thread: onComplete with {"ret":0}, or onError when
// the share has no "targetUrl".
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tencent {

    public static final List<Bundle> SHARED_TO_QQ = Collections.synchronizedList(new ArrayList<Bundle>());
    public static final List<Bundle> SHARED_TO_QZONE = Collections.synchronizedList(new ArrayList<Bundle>());

    private Tencent() {
    }

    /**
     * appId and context are ignored here, whereas the QQ SDK builds its instance for the given app
     * id.
     */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /**
     * QQ answers through the listener directly, so no activity result is ever for this object.
     *
     * @return false
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * The activity is ignored here, while the QQ SDK opens QQ from it to share.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(SHARED_TO_QQ, params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(SHARED_TO_QZONE, params, listener);
    }

    private void share(List<Bundle> record, Bundle params, final IUiListener listener) {
        final boolean complete = params.getString("targetUrl") != null;
        if (complete) {
            record.add(new Bundle(params));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!complete) {
                    listener.onError(new UiError(-6, "targetUrl is required", null));
                    return;
                }
                JSONObject response = new JSONObject();
                try {
                    response.put("ret", 0);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                listener.onComplete(response);
            }
        });
    }
}
