/*
 * Registers a new merchant account from a phone number, SMS verification code and password, then
 * logs straight into it. The verification button sends the phone number and the inviter from the
 * launching intent to the server, then locks itself behind a countdown. The sign-up button or the
 * Enter key validates the form, posts the registration and, on success, calls login with the same
 * credentials. A successful login saves the token, auth response and user to preferences, opens
 * the local database for the user, starts a background chat-account login and opens the home
 * screen. The progress dialog, countdown timer and database helper are fields shared between these
 * callbacks and onDestroy.
 */
package com.vallenix.merchant;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chatuidemo.db.UserDao;
import com.easemob.util.EMLog;
import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.domain.ApiResult;
import com.vallenix.merchant.domain.AuthRequest;
import com.vallenix.merchant.domain.AuthResponse;
import com.vallenix.merchant.domain.HXResponse;
import com.vallenix.merchant.domain.User;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignUpActivity extends BaseActivity implements View.OnClickListener {
    private EditText phoneTxt, verificationTxt, passwordTxt,
            confirmPasswordTxt, inviterPhoneTxt;
    private Button signUpButton, retrieveVerificationCodeButton;
    /**
     * Created anew by each signUp call and reused by login, which changes its message and shows it
     * again; the callbacks dismiss whichever instance is current.
     */
    private ProgressDialog progressDialog;
    /**
     * Stays null until a login succeeds; onDestroy closes it only if it was opened.
     */
    private ValleNixDBHelper dbHelper;
    /**
     * Replaced by each verification request; a failed send and onDestroy cancel it.
     */
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        setTitle(getString(R.string.sign_up));
        signUpButton = (Button) findViewById(R.id.btn_sign_up);
        retrieveVerificationCodeButton = (Button) findViewById(R.id.btn_send_verification);
        signUpButton.setOnClickListener(this);
        retrieveVerificationCodeButton.setOnClickListener(this);
        inviterPhoneTxt = (EditText) findViewById(R.id.txt_inviter);
        phoneTxt = (EditText) findViewById(R.id.txt_username);
        verificationTxt = (EditText) findViewById(R.id.txt_verification);
        passwordTxt = (EditText) findViewById(R.id.txt_password);
        confirmPasswordTxt = (EditText) findViewById(R.id.txt_confirm_password);
        // Pre-fills the inviter field from the "inviter" extra; the verification request reads the
        // extra again rather than this field, so edits to the field are not sent there.
        inviterPhoneTxt.setText(getIntent().getStringExtra("inviter"));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the slide-left/right transition replaces the default one for the
        // finishing activity.
        backAnimation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bResult;
        // Enter submits the form exactly as the sign-up button does, and the event is consumed.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            signUp();
            bResult = true;
        } else {
            // Back opens the inviter-verification screen and finishes this one, then still hands
            // the event to the superclass.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                back();
            }
            bResult = super.onKeyDown(keyCode, event);
        }
        return bResult;
    }

    /**
     * Returns to the inviter-verification screen with a top/bottom slide instead of only popping
     * the stack; used by both the hardware back key and the action-bar home button.
     */
    private void back() {
        Intent intent = new Intent(this, VerifyInviterActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        finish();
    }

    private void backAnimation() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult;
        // The action-bar home button behaves like the back key through back().
        if (item.getItemId() == android.R.id.home) {
            back();
            bResult = true;
        } else {
            bResult = super.onOptionsItemSelected(item);
        }
        return bResult;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send_verification:
                retrieveVerificationCode();
                break;
            case R.id.btn_sign_up:
                signUp();
                break;
        }
    }

    /**
     * Validates the phone number before anything else; an invalid number only sets an error on the
     * field and sends nothing.
     */
    private void retrieveVerificationCode() {
        String mobile = phoneTxt.getText().toString().trim();
        if (!StringUtils.isValidMobile(mobile)) {
            phoneTxt.setError("请填写有效的注册手机号");
        } else {
            // Kept disabled for the whole countdown so repeated taps cannot send several codes.
            retrieveVerificationCodeButton.setEnabled(false);
            // Countdown length comes from an integer resource in seconds, ticking once per second;
            // e.g. with 60 the timer runs 60000 ms, and a tick at 59400 ms left shows 59 because
            // of integer division.
            timer = new CountDownTimer(getResources().getInteger(
                    R.integer.send_verification_period_in_seconds) * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    retrieveVerificationCodeButton
                            .setText((millisUntilFinished / 1000) + "秒后重新获得");
                }

                @Override
                public void onFinish() {
                    retrieveVerificationCodeButton
                            .setText(getString(R.string.send_verification));
                    retrieveVerificationCodeButton.setEnabled(true);
                }
            };
            timer.start();
            Map<String, String> body = new HashMap<String, String>();
            // Read from the launching intent; it is null if the extra was not supplied.
            body.put("inviteMobile", getIntent().getStringExtra("inviter"));
            body.put("mobile", mobile);
            // The countdown was started before this request, so the button is already locked while
            // the request is in flight.
            getMerchantService().sendVerificationCode(body,
                    new Callback<ApiResult>() {
                        @Override
                        public void success(ApiResult apiResult, Response response) {
                            Toast.makeText(SignUpActivity.this,
                                    R.string.msg_verification_code_sent,
                                    Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // On failure the countdown is stopped and the button restored at once
                            // so the user can retry without waiting.
                            timer.cancel();
                            retrieveVerificationCodeButton
                                    .setText(getString(R.string.send_verification));
                            retrieveVerificationCodeButton.setEnabled(true);
                            Guard.handleError(SignUpActivity.this, error);
                        }
                    });
        }

    }

    private void signUp() {
        // The dialog is shown before validation and dismissed again if any field is invalid.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.signing_up));
        progressDialog.show();

        final String username = phoneTxt.getText().toString().trim();
        String pwd = passwordTxt.getText().toString().trim();
        String cpwd = confirmPasswordTxt.getText().toString().trim();
        String verification = verificationTxt.getText().toString().trim();
        // Values are trimmed first, so spaces around the password are neither validated nor sent.
        if (hasError(username, pwd, cpwd, verification)) {
            progressDialog.dismiss();
        } else {
            // The analytics event is recorded only after local validation passes, before the
            // server call.
            MobclickAgent.onEvent(this, getString(R.string.Event_UserRegister));

            // Disabled until the registration fails or the chained login answers, so the form
            // cannot be submitted twice meanwhile.
            signUpButton.setEnabled(false);
            final User signUpRequest = new User(username, pwd, verification);
            getMerchantService().signUp(signUpRequest, new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    progressDialog.setMessage(getString(R.string.sign_up_success));
                    // Logs in with the credentials just submitted rather than anything from the
                    // returned user; the dialog stays open for the login step.
                    login(signUpRequest.getMobile(), signUpRequest.getPassword());
                }

                @Override
                public void failure(RetrofitError error) {
                    signUpButton.setEnabled(true);
                    progressDialog.dismiss();
                    Guard.handleError(SignUpActivity.this, error);
                }
            });

        }
    }

    /**
     * Checks fields in screen order and stops at the first failure, setting its error and clearing
     * the errors of the fields that passed. Returns true unless every check passes; e.g. a valid
     * phone and code with password "abc12" fails the 6–20 length rule and leaves the confirmation
     * field unchecked.
     */
    private boolean hasError(String username, String pwd, String cpwd,
                             String verification) {
        boolean bResult = true;
        if (!StringUtils.isValidMobile(username)) {
            phoneTxt.setError("请填写有效的注册手机号");
        } else {
            phoneTxt.setError(null);
            if (!StringUtils.hasText(verification)) {
                verificationTxt.setError("请填写验证码");
            } else {
                verificationTxt.setError(null);
                if (!StringUtils.hasText(pwd) || pwd.length() < 6
                        || pwd.length() > 20) {
                    passwordTxt.setError("请填写6-20个字符的密码");
                } else {
                    passwordTxt.setError(null);
                    if (!StringUtils.hasText(cpwd)) {
                        confirmPasswordTxt.setError("请再次填写密码");
                    } else {
                        confirmPasswordTxt.setError(null);
                        // Both values were trimmed before this comparison.
                        if (!pwd.equals(cpwd)) {
                            confirmPasswordTxt.setError("两次输入密码不一致");
                        } else {
                            confirmPasswordTxt.setError(null);
                            bResult = false;
                        }
                    }
                }
            }
        }
        return bResult;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Either may still be null if no code was requested or no login succeeded.
        if (timer != null) {
            timer.cancel();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Reuses the dialog created by signUp, so it must only be called after signUp has run.
     */
    private void login(String username, String password) {
        progressDialog.setMessage(getString(R.string.loading_login));
        progressDialog.show();
        AuthRequest authRequest = new AuthRequest();
        authRequest.setMobile(username);
        authRequest.setPassword(password);
        getMerchantService().login(authRequest, new Callback<AuthResponse>() {
            @Override
            public void success(AuthResponse authResponse, Response response) {
                signUpButton.setEnabled(true);
                progressDialog.dismiss();
                // Login counts only if the token is non-empty and the preferences write reports
                // success; otherwise a failure toast is shown and the user stays on this screen.
                if (StringUtils.hasText(authResponse.getToken())
                        && PreferencesUtils.setToken(getApplicationContext(),
                        authResponse.getToken())) {
                    PreferencesUtils.setAuthResponse(getApplication(),
                            authResponse);
                    PreferencesUtils.writeUser(getContext(),
                            authResponse.getUser());

                    // Kept in the field so onDestroy can close it.
                    dbHelper = new ValleNixDBHelper(getContext());
                    dbHelper.login(authResponse.getUserId());

                    // Server 登录环信账号
                    getMerchantService().loginHX(new Callback<HXResponse>() {
                        @Override
                        public void success(HXResponse hxResponse, Response response) {
                            final String username = hxResponse.getUsername();
                            final String password = hxResponse.getPassword();
                            // Stored before the chat login so the nickname update in onSuccess can
                            // read it.
                            MerchantApplication.currentUserNick = hxResponse.getNickname();
                            EMChatManager.getInstance().login(username, password,
                                    new EMCallBack() {

                                        @Override
                                        public void onSuccess() {
                                            // Credentials are saved only once the chat login
                                            // itself succeeds.
                                            MerchantApplication.getInstance().setUserName(username);
                                            MerchantApplication.getInstance()
                                                    .setPassword(password);
                                            // Any exception while loading groups, conversations or
                                            // contacts is only printed, and the nickname update
                                            // below still runs.
                                            try {
                                                EMGroupManager.getInstance()
                                                        .loadAllGroups();
                                                EMChatManager.getInstance()
                                                        .loadAllConversations();
                                                List<String> usernames = EMContactManager
                                                        .getInstance()
                                                        .getContactUserNames();
                                                EMLog.d("roster", "contacts size: "
                                                        + usernames.size());
                                                // Contacts are keyed by username and carry only the
                                                // username; duplicate names collapse into one entry.
                                                Map<String, com.easemob.chatuidemo.domain.User> userlist = new HashMap<String, com.easemob.chatuidemo.domain.User>();
                                                for (String username : usernames) {
                                                    com.easemob.chatuidemo.domain.User user = new com.easemob.chatuidemo.domain.User();
                                                    user.setUsername(username);
                                                    userlist.put(username, user);
                                                }

                                                MerchantApplication.getInstance()
                                                        .setContactList(userlist);

                                                UserDao dao = new UserDao(
                                                        SignUpActivity.this);
                                                List<com.easemob.chatuidemo.domain.User> users = new ArrayList<com.easemob.chatuidemo.domain.User>(
                                                        userlist.values());
                                                // Persists the same contacts given to the
                                                // application so the local store matches memory.
                                                dao.saveContactList(users);
                                                EMGroupManager.getInstance()
                                                        .getGroupsFromServer();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // Pushes the server-provided nickname to the chat
                                            // account; a failure is only logged.
                                            boolean updatenick = EMChatManager
                                                    .getInstance()
                                                    .updateCurrentUserNick(
                                                            MerchantApplication.currentUserNick);
                                            if (!updatenick) {
                                                EMLog.e("LoginActivity",
                                                        "update current user nick fail");
                                            }

                                        }

                                        @Override
                                        public void onProgress(int progress, String status) {
                                        }

                                        @Override
                                        public void onError(int code, String message) {
                                        }
                                    });
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // A failed chat-credential request is only logged; the user still
                            // proceeds to the home screen.
                            Log.i("LoginActivity", error.toString());
                        }
                    });

                    // Opens home without waiting for the chat login, clears activities above any
                    // existing home instance, and finishes this screen.
                    Intent intent = new Intent(getApplication(),
                            HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(SignUpActivity.this, R.string.login_failure,
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Login failure leaves the user on this screen with the sign-up button usable
                // again.
                signUpButton.setEnabled(true);
                progressDialog.dismiss();
                Guard.handleError(SignUpActivity.this, error);
            }
        });
    }
}
