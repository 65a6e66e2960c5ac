/*
 * Supplies a MerchantService built from the hosting activity through MerchantService.Creator on
 * every call.
 */
package com.vallenix.merchant.fragments;

import android.support.v4.app.Fragment;

import com.vallenix.merchant.http.MerchantService;

import java.io.Serializable;

public class BaseFragment extends Fragment implements Serializable {
    protected MerchantService getMerchantService() {
        return MerchantService.Creator.create(getActivity());
    }

	@Override
	public void onLowMemory() {
        
		super.onLowMemory();
	}
}
