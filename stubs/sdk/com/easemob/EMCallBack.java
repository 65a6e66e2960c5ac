// Stand-in for the Easemob chat SDK's EMCallBack (the SDK is not served): the callback of an
// asynchronous chat operation such as EMChatManager.login.
package com.easemob;

public interface EMCallBack {

    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
