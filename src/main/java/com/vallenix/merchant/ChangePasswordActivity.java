/*
 * Lets the signed-in user change their password. The done button and the Enter key both run
 * changePassword, which shows a progress dialog and validates the three trimmed fields with
 * hasError. Only if they pass does it send the stored user id, the old password and the new
 * password to the merchant service. The button is disabled during the request and re-enabled in
 * either callback; success shows a message and closes the screen, and a 403 reply gets its own
 * message.
 */
package com.vallenix.merchant;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
	private EditText oldPasswordTxt;
	private EditText passwordTxt;
	private EditText confirmPasswordTxt;
	private Button doneButton;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		setTitle(R.string.title_change_password);
		
		doneButton = (Button) findViewById(R.id.btn_action_done);
		doneButton.setOnClickListener(this);
		
		oldPasswordTxt = (EditText) findViewById(R.id.txt_old_password);
		
		passwordTxt = (EditText) findViewById(R.id.txt_password);
		
		confirmPasswordTxt = (EditText) findViewById(R.id.txt_confirm_password);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_action_done:
			changePassword();
			break;
		}
	}

	/**
	 * Checks in order: old password present, new password 6 to 20 characters, confirmation
	 * present, confirmation equal. It stops at the first failure and clears the errors of the
	 * fields already passed. For example, a filled old password and the new password "abc" set an
	 * error on the new field, and the confirmation is not checked. Returns true when any check
	 * failed.
	 */
	private boolean hasError(String pwd, String cpwd, String oldPassword) {
		boolean hasError = true;
		if (!StringUtils.hasText(oldPassword)) {
			oldPasswordTxt.setError("请填写旧密码");
		} else {
			oldPasswordTxt.setError(null);
			if (!StringUtils.hasText(pwd) || pwd.length() < 6 || pwd.length() > 20) {
				passwordTxt.setError("请填写6-20个字符的新密码");
			} else {
				passwordTxt.setError(null);
				if (!StringUtils.hasText(cpwd)) {
					confirmPasswordTxt.setError("请再次填写新密码");
				} else {
					confirmPasswordTxt.setError(null);
					if (!pwd.equals(cpwd)) {
						confirmPasswordTxt.setError("两次输入新密码不一致");
					} else {
						confirmPasswordTxt.setError(null);
						hasError = false;
					}
				}
			}
		}
		return hasError;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Enter is consumed here, and any other key goes to the default handling.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:
			changePassword();
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void changePassword() {
		// The dialog is created before validation, so a validation failure dismisses it right
		// away.
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(getString(R.string.modifing_password));
		progressDialog.show();
		
		// Values are trimmed first, so surrounding spaces neither count toward the 6-character
		// minimum nor reach the server.
		String pwd = passwordTxt.getText().toString().trim();
		String cpwd = confirmPasswordTxt.getText().toString().trim();
		String oldPassword = oldPasswordTxt.getText().toString().trim();
		
		if (hasError(pwd, cpwd, oldPassword)) {
			progressDialog.dismiss();
		} else {
			// Disabled while the request is pending so the button can't submit it again.
			doneButton.setEnabled(false);
			Map<String, String> changeRequest = new HashMap<String, String>();
			changeRequest.put("id", PreferencesUtils.getUserId(getContext()));
			changeRequest.put("oldPassword", oldPassword);
			changeRequest.put("password", pwd);
			
			getMerchantService().changePassword(changeRequest, new retrofit.Callback<Object>() {
				@Override
				public void success(Object user, Response resp) {
					progressDialog.dismiss();
					doneButton.setEnabled(true);
					Guard.showMessage(getContext(), getString(R.string.modifing_password_success));
					finish();
				}

				@Override
				public void failure(RetrofitError err) {
					doneButton.setEnabled(true);
					progressDialog.dismiss();
					// A 403 reply gets the specific failure message, and every other error goes to
					// Guard, including one with no response at all.
					if (err.getResponse() != null && err.getResponse().getStatus() == 403) {
						Guard.showMessage(getContext(), R.string.error_change_password_failed);
					} else {
						Guard.handleError(getContext(), err);
					}
				}
			});
		}
	}
}
