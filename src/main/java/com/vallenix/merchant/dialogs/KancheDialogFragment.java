/*
 * Base DialogFragment for the app's dialogs. getMerchantService() builds a service from the
 * current activity on every call, so it should be called only while attached.
 */
package com.vallenix.merchant.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.vallenix.merchant.http.MerchantService;

public class KancheDialogFragment extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected MerchantService getMerchantService() {
		return MerchantService.Creator.create(this.getActivity());
	}

}
