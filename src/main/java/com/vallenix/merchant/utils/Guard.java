/*
 * Turns a Retrofit failure into a long Toast, with text chosen by error kind. HTTP and network
 * errors first try a server message decoded from the body as ApiResult. HTTP then falls back to a
 * resource string plus the reason phrase, and network falls back to text picked by the cause's
 * exception type. Toasts need a thread with a Looper, such as the main thread.
 */
package com.vallenix.merchant.utils;

import android.content.Context;
import android.widget.Toast;

import com.vallenix.merchant.R;
import com.vallenix.merchant.domain.ApiResult;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit.RetrofitError;

public final class Guard {
	private Guard(){}

	public static void handleError(Context context,RetrofitError error) {
        String msg;
        try {
            if (error.getKind() == RetrofitError.Kind.HTTP) {

                msg = dealBizError(context, error);
                if (msg == null) {
                    msg = context.getResources().getString(R.string.http_error) + "(" + error.getResponse().getReason() + ")";
                }
            } else if (error.getKind() == RetrofitError.Kind.CONVERSION) {
                msg = context.getResources().getString(R.string.data_error_de_serializing) + "("+ error.getResponse().getReason() + ")";
            } else if (error.getKind() == RetrofitError.Kind.NETWORK) {
                msg = dealBizError(context, error);
                if (msg == null) {
                    msg = dealNetworkError(context, error);
                }
            } else {
                msg = "未知错误-" + error.getResponse().getReason();
            }
        } catch (Exception e) {
            // Any exception while building the text, such as a null response from getResponse(),
            // falls back to text built from the cause.
            msg = "未知错误-" + error.getCause().toString();
        }

        showMessage(context, msg);
	}

    private static String dealNetworkError(Context context, RetrofitError error) {
        String msg;
        // The first matching cause type wins. Host lookup and other socket failures share one
        // text, and timeouts get their own.
        if (error.getCause() instanceof UnknownHostException) {
            msg = "无法连接到服务器，请检查网络设置";
        } else if (error.getCause() instanceof SocketTimeoutException) {
            msg = "连接服务器超时，请检查网络设置";
        } else if (error.getCause() instanceof SocketException) {
            msg = "无法连接到服务器，请检查网络设置";
        } else {
            // A network error has no response: the message and the cause tell what went wrong.
            msg = "未知错误-" + error.getMessage() + "(" + error.getCause() + ")";
        }
        return msg;
    }

    private static String dealBizError(Context context, RetrofitError error) {
        String msg = null;

        // A missing or undecodable body, or a null decoded result, throws here and leaves null,
        // which sends the caller to its fallback. A decoded message that is itself null does the
        // same.
        try {
            ApiResult result = (ApiResult)error.getBodyAs(ApiResult.class);
            msg = result.getMessage();
        }catch (Exception e){
            e.printStackTrace();
        }

        return msg;
    }

    public static void showMessage(Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showMessage(Context context, int messageId){
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
    }
}
