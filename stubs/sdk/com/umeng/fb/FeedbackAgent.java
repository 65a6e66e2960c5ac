// Stand-in for the Umeng feedback SDK's FeedbackAgent (the feedback service is not served):
// there is no feedback service to sync with, and the feedback screen is a notice saying so.
package com.umeng.fb;

import android.content.Context;
import android.widget.Toast;

public class FeedbackAgent {

    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    /**
     * Would fetch the developers' replies; there is no feedback service, so there are none.
     */
    public void sync() {
    }

    public void startFeedbackActivity() {
        Toast.makeText(context, "意见反馈服务暂不可用", Toast.LENGTH_LONG).show();
    }
}
