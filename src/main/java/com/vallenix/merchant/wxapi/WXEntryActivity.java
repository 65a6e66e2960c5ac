/*
 * Activity that receives a result from the WeChat SDK. onCreate builds the API object and passes
 * the incoming intent to handleIntent, which calls back onReq or onResp here. onResp shows a
 * message for a successful or cancelled share, then closes the screen.
 */
package com.vallenix.merchant.wxapi;

import android.os.Bundle;

import com.vallenix.merchant.BaseActivity;
import com.vallenix.merchant.R;
import com.vallenix.merchant.http.MerchantService;
import com.vallenix.merchant.utils.Guard;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
	
	private IWXAPI weixinApi;

	
	/**
	 * 接收微信的回调
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weixin_callback);
        weixinApi = MerchantService.ThirdParty.createWeixin(this);
        weixinApi.handleIntent(getIntent(), this);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState){
    	super.onPostCreate(savedInstanceState);
    }

	@Override
	public void onReq(BaseReq baseReq) {
	}

	@Override
	public void onResp(BaseResp baseResp) {
		// Any other error code closes the screen with no message.
		if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
			Guard.showMessage(this, R.string.share_success);
		}
		if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
			Guard.showMessage(this, R.string.share_cancel);
		}
		finish();
	}

}
