/*
 * Collects one account choice for a third-party website and hands it to the listener as a
 * ShareAccount; onClick neither sends it anywhere nor closes the dialog. onCreateView wires the
 * radio group so that the private choice shows the username and password fields and the public
 * choice shows the description instead. When the website already has credentials, onCreateView
 * presets the choice and locks it. onClick reads the checked button and the fields, validates a
 * private account and calls onBind. Both methods read website, so it must be present by then.
 */
package com.vallenix.merchant.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.vallenix.merchant.R;
import com.vallenix.merchant.domain.ShareAccount;
import com.vallenix.merchant.domain.ThirdPartyWebsite;
import com.vallenix.merchant.utils.StringUtils;

import java.io.Serializable;

/**
 * Binds a third-party website account, either private with a username and password or public with
 * no credentials. website comes from setWebsite and must be set before the view is created;
 * setWebsite also keeps it in the arguments, so a dialog the system recreates reads it back.
 */
public class ShareAccountBindDialog extends KancheDialogFragment implements View.OnClickListener {
    private ThirdPartyWebsite website;
    /**
     * Read from the arguments in onCreate and then removed from them; while it is null, clicking
     * bind does nothing.
     */
    private  OnChoiceMadeListener listener;

    private Button bindButton;
    private ImageView logoView;
    private EditText usernameTxt;
    private EditText passwordTxt;
    private TextView descriptionTxt;
    private RadioGroup radioGroup;
    private RadioButton radioPrivate;
    private RadioButton radioPublic;

    public ShareAccountBindDialog() {

    }

    public OnChoiceMadeListener getListener() {
        return listener;
    }

    public void setListener(OnChoiceMadeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is taken out of the arguments once read, so saving state never serializes
        // it; a dialog shown again keeps the one it has. The website is read back only when a
        // recreated dialog has lost it.
        if (getArguments().containsKey("listener")) {
            listener = (OnChoiceMadeListener) getArguments().getSerializable("listener");
            getArguments().remove("listener");
        }
        if (website == null) {
            website = (ThirdPartyWebsite) getArguments().getSerializable("website");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bind_btn:
                // Without a listener the click is ignored entirely, validation included.
                if (listener != null) {
                    String username = usernameTxt.getText().toString();
                    String password = passwordTxt.getText().toString();

                    ShareAccount shareAccount = new ShareAccount();
                    // The id is the website's credential id and the website field is its key; the
                    // account type and the credentials depend on the checked button.
                    shareAccount.setId(website.getCredentialId());
                    // Any id other than the private button counts as public, including -1, which
                    // RadioGroup returns when no button is checked.
                    if (radioGroup.getCheckedRadioButtonId() == R.id.radio_private_account) {
                        // To Private
                        shareAccount.setAccountType("private");
                        // Username is checked before password, so each click marks only the first
                        // blank field, and either error returns without calling the listener.
                        // Values are trimmed only after the check.
                        if (!StringUtils.hasText(username)) {
                            usernameTxt.setError("请填写用户名");
                            return;
                        }

                        if (!StringUtils.hasText(password)) {
                            passwordTxt.setError("请填写密码");
                            return;
                        }

                        shareAccount.setUsername(username.trim());
                        shareAccount.setPassword(password.trim());
                    } else {
                        // To Public
                        shareAccount.setAccountType("public");
                        // A public account always carries empty credentials, dropping anything
                        // typed into the hidden fields.
                        shareAccount.setUsername("");
                        shareAccount.setPassword("");
                    }
                    shareAccount.setWebsite(website.getKey());


                    listener.onBind(shareAccount);
                }
                break;
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public ThirdPartyWebsite getWebsite() {
        return website;
    }

    public void setWebsite(ThirdPartyWebsite website) {
        this.website = website;
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        getArguments().putSerializable("website", website);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share_account_bind, container);

        bindButton = (Button) view.findViewById(R.id.bind_btn);
        logoView = (ImageView) view.findViewById(R.id.logoView);
        usernameTxt = (EditText) view.findViewById(R.id.txt_username);
        passwordTxt = (EditText) view.findViewById(R.id.txt_password);
        descriptionTxt = (TextView) view.findViewById(R.id.txt_description);
        radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        radioPrivate = (RadioButton) view.findViewById(R.id.radio_private_account);
        radioPublic = (RadioButton) view.findViewById(R.id.radio_public_account);

        // This listener is attached before the code below checks a button, so setChecked fires it
        // too; the explicit visibility calls after it set the same state.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.radio_private_account) {
                    usernameTxt.setVisibility(View.VISIBLE);
                    passwordTxt.setVisibility(View.VISIBLE);
                    descriptionTxt.setVisibility(View.GONE);
                } else {
                    usernameTxt.setVisibility(View.GONE);
                    passwordTxt.setVisibility(View.GONE);
                    descriptionTxt.setVisibility(View.VISIBLE);
                }
            }
        });

        bindButton.setOnClickListener(this);

        // Both fields are cleared each time the view is built, so only stored private credentials
        // are ever shown back.
        usernameTxt.setText("");
        passwordTxt.setText("");
        // Existing credentials lock the choice. Disabling the RadioGroup does not disable its
        // children, so each button is disabled as well.
        if (website.hasCredentials()) {
            radioGroup.setEnabled(false);
            radioPrivate.setEnabled(false);
            radioPublic.setEnabled(false);

            // Private is checked first, so a website with private credentials opens as private
            // with its stored username and password filled in; any other website with credentials
            // opens as public.
            if (website.hasPrivateCredentials()) {
                radioPrivate.setChecked(true);
                ThirdPartyWebsite.Credential credential = website.getPrivateCredential();
                usernameTxt.setVisibility(View.VISIBLE);
                passwordTxt.setVisibility(View.VISIBLE);

                usernameTxt.setText(credential.getUsername());
                passwordTxt.setText(credential.getPassword());
                descriptionTxt.setVisibility(View.GONE);
            } else {
                radioPublic.setChecked(true);
                usernameTxt.setVisibility(View.GONE);
                passwordTxt.setVisibility(View.GONE);
                descriptionTxt.setVisibility(View.VISIBLE);
            }
        } else {
            // Without credentials both buttons stay selectable and none is checked here, so the
            // field visibility follows the layout until the user picks one.
            radioGroup.setEnabled(true);
            radioPrivate.setEnabled(true);
            radioPublic.setEnabled(true);
        }


        logoView.setImageResource(website.getLogoResourceId());
        getDialog().setTitle(R.string.bind_account);

        return view;
    }

    /**
     * Serializable so that a listener can be passed in the arguments Bundle.
     */
    public interface OnChoiceMadeListener extends Serializable {
        void onBind(ShareAccount shareAccount);
    }

}
