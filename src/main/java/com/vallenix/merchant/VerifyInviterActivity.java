/*
 * Asks for the mobile number of the person who invited the user, checks it with the merchant
 * service, and moves on to sign-up once the server confirms it. verify checks the number's format
 * locally, disables the button and sends the number as a name/content pair. A "true" result opens
 * SignUpActivity with the number as the "inviter" extra; any other result or an error enables the
 * button again so the user can retry. Home and the back key return to
 * LoginOrRegisterSwitcherActivity.
 */
package com.vallenix.merchant;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.vallenix.merchant.domain.ApiResult;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VerifyInviterActivity extends BaseActivity {

    private EditText inviterPhoneTxt;
    private Button verifyButton;

    @Override
    public void onBackPressed() {
        // Default back handling finishes the screen, and this override only adds the slide
        // animation.
        super.onBackPressed();
        backAnimation();
    }

    private void backAnimation(){
        overridePendingTransition(R.anim.slide_in_top,
                R.anim.slide_out_bottom);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_inviter);
        setTitle(R.string.msg_verify_inviter);

        inviterPhoneTxt = (EditText) findViewById(R.id.txt_inviter);
        verifyButton = (Button) findViewById(R.id.btn_verify_inviter);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == android.R.id.home) {
            back();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Enter submits the number and is consumed; the back key opens the login or register
        // screen and is still passed on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            verify();
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                back();
            }
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    private void back() {
        // Opens the login or register switcher explicitly rather than returning to whatever lies
        // below in the task.
        Intent intent = new Intent(this, LoginOrRegisterSwitcherActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        finish();
    }

    private void verify() {
        final ProgressDialog dialog = new ProgressDialog(this, 0);
        dialog.setMessage(getString(R.string.verifying));
        // The progress dialog is shown before the format check, so the invalid-number path has to
        // dismiss it.
        dialog.show();

        Map<String, String> parameters = new HashMap<>();
        final String inviter = inviterPhoneTxt.getText().toString().trim();

        if (!StringUtils.isValidMobile(inviter)) {
            Toast.makeText(this, R.string.msg_invalid_mobile, Toast.LENGTH_LONG).show();
            dialog.dismiss();
            return;
        }

        // Disabled while the request runs so a second tap cannot send another; both callbacks
        // enable it again.
        verifyButton.setEnabled(false);

        parameters.put("name", "mobile");
        parameters.put("content", inviter);

        getMerchantService().verifyInviter(parameters, new Callback<ApiResult>() {
            @Override
            public void success(ApiResult apiResult, Response response) {
                verifyButton.setEnabled(true);
                dialog.dismiss();

                // Compared without regard to case, so "TRUE" also passes; a null result fails the
                // check and shows the invalid-inviter toast.
                if ("true".equalsIgnoreCase(apiResult.getResult())) {
                    Intent intent = new Intent(VerifyInviterActivity.this, SignUpActivity.class);
                    intent.putExtra("inviter", inviter);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    finish();
                }else{
                    Toast.makeText(VerifyInviterActivity.this, R.string.msg_invalid_inviter, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                verifyButton.setEnabled(true);
                dialog.dismiss();

                Guard.handleError(VerifyInviterActivity.this, error);
            }
        });
    }
}
