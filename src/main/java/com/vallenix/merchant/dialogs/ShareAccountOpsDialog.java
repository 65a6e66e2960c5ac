/*
 * Offers public and private account actions for one third-party website and forwards the tapped
 * one, with the website, to the listener. onCreateView labels each button as an unbind action when
 * the website already has that kind of credential, using the stored username for private, and as a
 * bind action otherwise. The listener decides what each tap does; clicks are ignored while it is
 * null.
 */
package com.vallenix.merchant.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallenix.merchant.R;
import com.vallenix.merchant.awesome.ButtonAwesome;
import com.vallenix.merchant.domain.ThirdPartyWebsite;

public class ShareAccountOpsDialog extends KancheDialogFragment implements View.OnClickListener {
    private ThirdPartyWebsite website;
    private OnChoiceMadeListener listener;

    private ButtonAwesome bindPublicButton;
    private ButtonAwesome bindPrivateButton;

    public ShareAccountOpsDialog() {

    }

    public ThirdPartyWebsite getWebsite() {
        return website;
    }

    public void setWebsite(ThirdPartyWebsite website) {
        this.website = website;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bind_public_btn:
                if (listener != null) {
                    listener.onBindPublic(website);
                }
                break;

            case R.id.bind_private_btn:
                if (listener != null) {
                    listener.onBindPrivate(website);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share_account_ops, container);

        bindPublicButton = (ButtonAwesome) view.findViewById(R.id.bind_public_btn);
        bindPrivateButton = (ButtonAwesome) view.findViewById(R.id.bind_private_btn);

        // A null website falls back to both bind labels instead of failing.
        if (website != null && website.hasPublicCredentials()) {
            bindPublicButton.setText("解除绑定大账号");
        } else {
            bindPublicButton.setText(getString(R.string.bind_public_account));
        }

        if (website != null && website.hasPrivateCredentials()) {
            // The private unbind label is a fixed prefix followed by the stored private username.
            bindPrivateButton.setText("解除绑定" + website.getPrivateCredential().getUsername());
        } else {
            bindPrivateButton.setText(getString(R.string.bind_private_account));
        }


        bindPublicButton.setOnClickListener(this);
        bindPrivateButton.setOnClickListener(this);
        getDialog().setTitle(R.string.photo_ops);
        return view;
    }

    /**
     * Each callback receives the website field as it is at click time.
     */
    public interface OnChoiceMadeListener {
        void onBindPublic(ThirdPartyWebsite website);
        void onBindPrivate(ThirdPartyWebsite website);
    }
}
