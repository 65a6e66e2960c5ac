// Stand-in for the Umeng feedback SDK's FeedbackAgent (the feedback service is not served):
// the feedback screen is a dialog where the dealer writes a message and sends it. An empty message
// is refused; a sent one is kept in SENT, as the share stand-ins keep their requests. There are no
// developers' replies to sync.
package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeedbackAgent {

    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());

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
        final EditText message = new EditText(context);
        message.setHint("请写下您的意见或建议");
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("意见反馈")
                .setView(message)
                .setNegativeButton("取消", null)
                .setPositiveButton("发送", null)
                .show();
        // Set after show() so that an empty message leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = message.getText().toString().trim();
                if (text.isEmpty()) {
                    Toast.makeText(context, "请输入反馈内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                SENT.add(text);
                Toast.makeText(context, "感谢您的反馈", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
    }
}
