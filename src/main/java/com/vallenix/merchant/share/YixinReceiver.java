/*
 * Gives the Yixin SDK's base broadcast receiver this app's id, taken from the
 * MerchantService.CurrentAppConfig constant.
 */
package com.vallenix.merchant.share;

import com.vallenix.merchant.http.MerchantService;

import im.yixin.sdk.api.YXAPIBaseBroadcastReceiver;

/**
 * 接收易信端发来的广播，返回本应用的易信appId
 */
public class YixinReceiver extends YXAPIBaseBroadcastReceiver {

	@Override
	protected String getAppId() {
		return MerchantService.CurrentAppConfig.YIXIN_APP_ID;
	}
}
