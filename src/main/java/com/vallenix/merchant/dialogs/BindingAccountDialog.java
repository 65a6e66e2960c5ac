/*
 * Shows the third-party websites a share account can be bound to, as a grid built from four
 * parallel resource arrays. Tapping an enabled site opens a ShareAccountBindDialog with this
 * dialog as its listener. onBind then creates or updates the account on the server, depending on
 * whether it already has an id. On success both dialogs close and a toast appears. Any dismissal
 * tells the host activity, which must implement BindAccountDialogListener, to refresh its bound
 * accounts. Activity results are passed on to a Tencent client from MerchantService.ThirdParty.
 */
package com.vallenix.merchant.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.vallenix.merchant.R;
import com.vallenix.merchant.adpaters.BindingAccountItemsAdapter;
import com.vallenix.merchant.domain.ShareAccount;
import com.vallenix.merchant.domain.ThirdPartyWebsite;
import com.vallenix.merchant.http.MerchantService;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 绑定账户Dialog
 */
public class BindingAccountDialog extends KancheDialogFragment implements Serializable,ShareAccountBindDialog.OnChoiceMadeListener {
	/** 平台账号列表 */
	private ArrayList<ThirdPartyWebsite> websites;
	/** ThirdPartyWebsite icon */
	private List<Integer> drawableIds = new ArrayList<Integer>();
	/** 绑定平台账户Dialog */
	private ShareAccountBindDialog bindDialog;
	/**
	 * Set in onAttach from the host activity; used in onDismiss.
	 */
	private BindAccountDialogListener bindAccountDialogListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final GridView view = (GridView) inflater.inflate(R.layout.dialog_social_share, container);
		
		// keys, names, logos and availables are read by the same index i up to keys.length, so
		// websiteNames and availables need at least as many entries as keys, or the loop throws.
		final String[] keys = getResources().getStringArray(R.array.third_party_website_keys);
		final String[] websiteNames = getResources().getStringArray(R.array.third_party_website_names);
		final TypedArray logos = getResources().obtainTypedArray(R.array.third_party_website_logos);
		final String[] availables = getResources().getStringArray(R.array.third_party_website_availables);

		websites = new ArrayList<>();
		for (int i = 0; i < keys.length; i++) {
			// A missing logo falls back to the placeholder. drawableIds and websites are filled in
			// the same order, so a grid position maps straight to websites.get(position).
			int logoResourceId = logos.getResourceId(i, R.drawable.place_holder_small);
			drawableIds.add(logoResourceId);
			String key =  keys[i];
			String name = websiteNames[i];
			websites.add(new ThirdPartyWebsite.Builder()
				.setEnabled(StringUtils.yesNoToBool(availables[i]))
				.setCredentials(new ArrayList<>())
				.setKey(key)
				.setName(name)
				.setLogoResourceId(logoResourceId)
				.build());
		}
		// The TypedArray is recycled only after every logo id has been copied out, since it must
		// not be read after recycle().
		logos.recycle();

		view.setAdapter(new BindingAccountItemsAdapter(drawableIds, getActivity()));
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openBindDialog(websites.get(position));
			}
		});
		
		getDialog().setTitle(R.string.title_add_binding_account);
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result reaching this fragment is handed to a newly created Tencent
		// client, which processes the result of whatever request it started.
		MerchantService.ThirdParty.createTencent(getContext()).onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Open the bind dialog
	 * @param website
	 */
	private void openBindDialog(ThirdPartyWebsite website) {
		// Disabled sites, as decided by yesNoToBool on the availables entry, are ignored without
		// any message.
		if (website.isEnabled()) {
			bindDialog = new ShareAccountBindDialog();
            Bundle bundle = new Bundle();
            // This dialog is its own listener and is passed through the Bundle, which is why the
            // class implements Serializable. bindDialog is kept in a field so the success
            // callbacks can close it.
            bundle.putSerializable("listener", this);
            bindDialog.setArguments(bundle);
            bindDialog.setCancelable(true);
            bindDialog.setShowsDialog(true);
            bindDialog.setWebsite(website);
            bindDialog.show(getActivity().getSupportFragmentManager(), "bindDialog");
        }
	}

    @Override
	public void onBind(ShareAccount shareAccount) {
		createOrUpdateShareAccount(shareAccount);
	}

    private void createOrUpdateShareAccount(final ShareAccount shareAccount) {
        final ProgressDialog dialog = new ProgressDialog(getActivity(), 0);
        dialog.setMessage(getString(R.string.msg_bind_account_verifing));
        dialog.show();
        // An account whose id has text is updated; one without an id is created. Both paths handle
        // success and failure the same way.
        if (StringUtils.hasText(shareAccount.getId())) {
            getMerchantService().updateShareAccount(shareAccount, new Callback<ShareAccount>() {
                @Override
                public void success(ShareAccount shareAccounts, Response response) {
                    dialog.dismiss();
                    // Dismissing the bind dialog and then this one fires onDismiss below, so the
                    // activity refreshes right after a successful bind.
                    bindDialog.dismiss();
                    dismiss();
                    Toast.makeText(getActivity(), getString(R.string.bind_success), Toast.LENGTH_LONG)
                            .show();
                }
                @Override
                public void failure(RetrofitError error) {
                    // On failure both dialogs stay open so the user can correct the credentials
                    // and try again.
                    dialog.dismiss();
                    Guard.handleError(getActivity(), error);
                }
            });
        }else {
            getMerchantService().createShareAccount(shareAccount, new Callback<ShareAccount>() {
                @Override
                public void success(ShareAccount shareAccounts, Response response) {
                    dialog.dismiss();
                    bindDialog.dismiss();
                    dismiss();
                    Toast.makeText(getActivity(), getString(R.string.bind_success), Toast.LENGTH_LONG)
                            .show();
                }
                @Override
                public void failure(RetrofitError error) {
                    dialog.dismiss();
                    Guard.handleError(getActivity(), error);
                }
            });
        }
    }

    /**
     * Runs on every dismissal, including cancel, so the host activity refreshes even when nothing
     * was bound.
     */
    @Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		bindAccountDialogListener.refreshBindAccount();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// BindAccountDialogListener.
		bindAccountDialogListener = (BindAccountDialogListener)  activity;
	}

	public interface BindAccountDialogListener {
		void refreshBindAccount();
	}

}
