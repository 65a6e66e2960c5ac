/*
 * Resets a forgotten password by phone number. The user requests an SMS verification code, enters
 * it with a new password typed twice, and submits. On success the activity logs in with the new
 * credentials, stores the token, auth response and user, records the login in the local database
 * and opens HomeActivity. The send-code button stays disabled while a countdown runs and comes
 * back when the countdown ends or the request fails. Back navigation, from the home button or the
 * back key, goes to LoginActivity. One ProgressDialog field is shared by the reset step and the
 * login that follows it.
 */
package com.vallenix.merchant;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.domain.ApiResult;
import com.vallenix.merchant.domain.AuthRequest;
import com.vallenix.merchant.domain.AuthResponse;
import com.vallenix.merchant.domain.User;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {
    private Button doneButton;
    private Button retrieveVerificationCodeButton;

    private EditText phoneTxt;
    private EditText verificationTxt;
    private EditText passwordTxt;
    private EditText confirmPasswordTxt;

    /**
     * Created anew for each code request; kept so it can be cancelled when the request fails and
     * in onDestroy.
     */
    private CountDownTimer timer;

    /**
     * Only created after a successful login, so onDestroy closes it only in that case.
     */
    private ValleNixDBHelper dbHelper;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        setTitle(R.string.title_forgot_password);

        doneButton = (Button) findViewById(R.id.btn_action_done);

        retrieveVerificationCodeButton = (Button) findViewById(R.id.btn_send_verification);
        retrieveVerificationCodeButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        phoneTxt = (EditText) findViewById(R.id.txt_username);
        verificationTxt = (EditText) findViewById(R.id.txt_verification);
        passwordTxt = (EditText) findViewById(R.id.txt_password);
        confirmPasswordTxt = (EditText) findViewById(R.id.txt_confirm_password);

        phoneTxt.setText(getIntent().getStringExtra("username"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_action_done: {
                recoverPassword();
                break;
            }

            case R.id.btn_send_verification:
                retrieveVerificationCode();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == android.R.id.home) {
            back();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void retrieveVerificationCode() {
        String mobile = phoneTxt.getText().toString().trim();

        // The mobile number is checked before anything is sent; a valid number clears an earlier
        // error.
        if (!StringUtils.isValidMobile(mobile)) {
            phoneTxt.setError("请填写有效的注册手机号");
            return;
        } else {
            phoneTxt.setError(null);
        }

        MobclickAgent.onEvent(this, getString(R.string.Event_UserSMSCreate));

        // Disabled before the request so repeated taps cannot send more codes during the
        // countdown.
        retrieveVerificationCodeButton.setEnabled(false);

        // The period resource is in seconds and is scaled to milliseconds, with one tick per
        // second; with 60 the button shows 59 first, since 59999 / 1000 is 59 in integer division.
        timer = new CountDownTimer(getResources().getInteger(R.integer.send_verification_period_in_seconds) * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                retrieveVerificationCodeButton.setText(millisUntilFinished / 1000 + "秒后重新获得");
            }

            @Override
            public void onFinish() {
                retrieveVerificationCodeButton.setText(getString(R.string.send_verification));
                retrieveVerificationCodeButton.setEnabled(true);
            }
        };

        timer.start();

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("mobile", mobile);
        getMerchantService().forgotPassword(parameters, new Callback<ApiResult>() {
            @Override
            public void success(ApiResult result, Response response) {
                // Success only shows a toast; the countdown keeps running until it finishes.
                Toast.makeText(getContext(), R.string.msg_verification_code_sent, Toast.LENGTH_LONG).show();
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the countdown is stopped and the button is restored at once, so the
                // user can retry without waiting.
                timer.cancel();
                retrieveVerificationCodeButton.setText(getString(R.string.send_verification));
                retrieveVerificationCodeButton.setEnabled(true);
                Guard.handleError(getContext(), error);
            }
        });
    }

    /**
     * Returns true when any check fails. The checks are nested, so only the first failing field
     * gets an error, in this order: mobile, code, password length 6 to 20 after trimming (e.g.
     * "abc" fails with length 3), confirmation present, confirmation equal.
     */
    private boolean hasError(String username, String pwd, String cpwd, String verification) {
        boolean hasError = true;

        if (!StringUtils.isValidMobile(username)) {
            phoneTxt.setError("请填写有效的注册手机号");
        } else {
            phoneTxt.setError(null);
            if (!StringUtils.hasText(verification)) {
                verificationTxt.setError("请填写验证码");
            } else {
                verificationTxt.setError(null);
                if (!StringUtils.hasText(pwd) || pwd.length() < 6 || pwd.length() > 20) {
                    passwordTxt.setError("请填写6-20个字符的密码");
                } else {
                    passwordTxt.setError(null);
                    if (!StringUtils.hasText(cpwd)) {
                        confirmPasswordTxt.setError("请再次填写密码");
                    } else {
                        confirmPasswordTxt.setError(null);
                        if (!pwd.equals(cpwd)) {
                            confirmPasswordTxt.setError("两次输入密码不一致");
                        } else {
                            confirmPasswordTxt.setError(null);
                            hasError = false;
                        }
                    }
                }
            }
        }

        return hasError;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Enter submits the form and is consumed; any other key still goes to the superclass, and
        // Back also navigates to the login screen first.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            recoverPassword();
            consumed = true;
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                back();
            }

            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }

    private void back() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    private void recoverPassword() {
        // The dialog is shown before validation and dismissed again when validation fails.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.modifing_password));
        progressDialog.show();

        String username = phoneTxt.getText().toString().trim();
        final String pwd = passwordTxt.getText().toString().trim();
        String cpwd = confirmPasswordTxt.getText().toString().trim();
        final String verification = verificationTxt.getText().toString().trim();

        if (hasError(username, pwd, cpwd, verification)) {
            progressDialog.dismiss();
            return;
        }

        // Stays disabled while the reset and the login run; every failure path, and a completed
        // login, enable it again.
        doneButton.setEnabled(false);

        MobclickAgent.onEvent(this, getString(R.string.Event_UserReset));

        final User recoverRequest = new User(username, pwd, verification);
        // The typed password is placed both as password and as new password on the request.
        recoverRequest.setNewPassword(pwd);


        getMerchantService().resetPassword(recoverRequest, new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                progressDialog.setMessage(getString(R.string.modifing_password_success));
                // The dialog stays open and only changes its message while the automatic login
                // with the new credentials runs.
                login(recoverRequest.getMobile(), recoverRequest.getPassword());
            }

            @Override
            public void failure(RetrofitError error) {
                doneButton.setEnabled(true);
                progressDialog.dismiss();
                Guard.handleError(getContext(), error);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps the timer from updating the button after the activity is destroyed.
        if (timer != null) {
            timer.cancel();
        }

        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    private void login(String username, String password) {
        progressDialog.setMessage(getString(R.string.loading_login));
        progressDialog.show();

        AuthRequest authRequest = new AuthRequest();
        authRequest.setMobile(username);
        authRequest.setPassword(password);
        getMerchantService().login(authRequest, new Callback<AuthResponse>() {
            @Override
            public void success(AuthResponse authResponse, Response response) {
                doneButton.setEnabled(true);
                progressDialog.dismiss();

                // The user is only signed in when the token is non-empty and setToken reports
                // success; otherwise a failure toast is shown and the activity stays open.
                if (StringUtils.hasText(authResponse.getToken()) && PreferencesUtils.setToken(getApplicationContext(), authResponse.getToken())) {
                    PreferencesUtils.setAuthResponse(getApplication(), authResponse);
                    PreferencesUtils.writeUser(getContext(), authResponse.getUser());
                    dbHelper = new ValleNixDBHelper(getContext());
                    dbHelper.login(authResponse.getUserId());

                    Intent intent = new Intent(getApplication(), HomeActivity.class);
                    // CLEAR_TOP removes any activities above an existing HomeActivity in the back
                    // stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(getContext(), R.string.login_failure, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                doneButton.setEnabled(true);
                progressDialog.dismiss();
                Guard.handleError(getContext(), error);
            }
        });
    }
}
