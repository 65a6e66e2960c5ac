// Stand-in for the QQ SDK's IUiListener (QQ is another app on a phone; its SDK is not served):
// the outcome of a QQ request.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
