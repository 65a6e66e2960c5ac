/*
 * Shows the outcome of requests this app sent to Yixin, then closes. onResp casts type 1 to a
 * share response and type 2 to an auth response, shows a long toast for each known errCode, and
 * finishes the activity for any type or code.
 */
package com.vallenix.merchant.share;

import android.widget.Toast;

import com.vallenix.merchant.http.MerchantService;

import im.yixin.sdk.api.BaseReq;
import im.yixin.sdk.api.BaseResp;
import im.yixin.sdk.api.BaseYXEntryActivity;
import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.SendAuthToYX;
import im.yixin.sdk.api.SendMessageToYX;

public class YXEntryActivity extends BaseYXEntryActivity {
	/**
	 * 易信发送请求到第三方应用时，会回调到该方法
	 * 
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	/**
	 * 第三方应用发送到易信的请求处理后的响应结果，会回调到该方法
	 */
	@Override
	public void onResp(BaseResp resp) {
		// Unknown response types and unlisted error codes show nothing, but the activity still
		// finishes below.
		switch (resp.getType()) {

		// 易信第三方应用分享的回调结果
		case 1:
			SendMessageToYX.Resp sendResp = (SendMessageToYX.Resp) resp;
			switch (sendResp.errCode) {
			case 0:
				Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
				break;
			case -2:
				Toast.makeText(this, "用户取消", Toast.LENGTH_LONG).show();
				break;
			case -3:
				Toast.makeText(this, "发送失败", Toast.LENGTH_LONG).show();
				break;
			case -1:
				Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			break;

		// 易信第三方应用向易信请求授权的回调结果
		case 2:
			SendAuthToYX.Resp authResp = (SendAuthToYX.Resp) resp;
			switch (authResp.errCode) {
			case -1:
				Toast.makeText(this, "失败", Toast.LENGTH_LONG).show();
				break;
			case 0:
				Toast.makeText(this,
						"获取Code成功，code=" + authResp.code, Toast.LENGTH_LONG).show();
				break;
			case -2:
			// errCode -2 and -4 share the same refusal toast.
			case -4:
				Toast.makeText(this, "用户拒绝", Toast.LENGTH_LONG)
				.show();
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
		// Runs after every response, so the activity never stays open once Yixin has answered.
		finish();
	}

	@Override
	protected IYXAPI getIYXAPI() {
		return MerchantService.ThirdParty.createYixin(this);
	}
}
