/*
 * Presents the phone-and-password login form and signs the merchant in. The login button, Enter in
 * the password field and an unconsumed Enter key all run login(). login() checks both fields,
 * disables the button, shows a progress dialog and calls the merchant service. A response with a
 * token is stored in preferences and recorded in the local database. It then starts a request for
 * chat credentials and a chat SDK login, and opens HomeActivity without waiting for either. Up and
 * back go to LoginOrRegisterSwitcherActivity, and password recovery opens ForgotPasswordActivity
 * with the typed username.
 */
package com.vallenix.merchant;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.easemob.chatuidemo.domain.User;
import com.easemob.util.EMLog;
import com.vallenix.merchant.awesome.DrawableAwesome;
import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.domain.AuthRequest;
import com.vallenix.merchant.domain.AuthResponse;
import com.vallenix.merchant.domain.HXResponse;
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

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private Button loginButton;
    private EditText usernameTxt;
    private EditText passwordTxt;
    /**
     * Created only when a login response carries a token and is saved, so it stays null if login
     * never succeeds; onDestroy closes it.
     */
    private ValleNixDBHelper dbHelper;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers every exit from this screen where no token-bearing login happened.
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginButton = (Button) findViewById(R.id.btn_login);
        usernameTxt = (EditText) findViewById(R.id.txt_username);
        passwordTxt = (EditText) findViewById(R.id.txt_password);
        // Enter in the password field submits the form once, on key down; its key up is consumed
        // too. Other keys return false, so default handling still applies.
        passwordTxt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isKeyHandled = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        login();
                    }
                    isKeyHandled = true;
                }
                return isKeyHandled;
            }
        });

        Button recoverPasswordButton = (Button) findViewById(R.id.btn_recover_password);
        recoverPasswordButton.setOnClickListener(this);


        // Font Awesome glyphs tinted with the app background colour. They are set below as
        // left-side icons on the two fields.
        Drawable phoneIcon = new DrawableAwesome.DrawableAwesomeBuilder(this, R.string.fa_phone)
                .setColor(getResources().getColor(R.color.vallenix_background_color))
                .build();
        Drawable lock = new DrawableAwesome.DrawableAwesomeBuilder(this, R.string.fa_lock)
                .setColor(getResources().getColor(R.color.vallenix_background_color))
                .build();

        // An optional "username" extra prefills the phone field. A missing value, or one
        // StringUtils.hasText rejects, leaves it as laid out.
        String username = getIntent().getStringExtra("username");
        if (StringUtils.hasText(username)) {
            usernameTxt.setText(username);
        }

        usernameTxt.setCompoundDrawablesWithIntrinsicBounds(phoneIcon, null, null, null);
        passwordTxt.setCompoundDrawablesWithIntrinsicBounds(lock, null, null, null);


        loginButton.setOnClickListener(this);

        setTitle(getString(R.string.title_login));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean isMenuItemHandled = false;

        switch (menuItem.getItemId()) {
            // The up arrow goes through back() rather than the default, so it opens the
            // login-or-register switcher and finishes this screen.
            case android.R.id.home:
                back();

                isMenuItemHandled = true;
                break;
            default:
                isMenuItemHandled = super.onOptionsItemSelected(menuItem);
        }

        return isMenuItemHandled;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                login();
                break;
            case R.id.btn_recover_password:
                // The username is passed even when empty. This screen finishes, so returning from
                // recovery does not land back here.
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                intent.putExtra("username", usernameTxt.getText().toString());
                startActivity(intent);

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity by default; the slide animation is applied after that call
        // so it replaces the default transition.
        super.onBackPressed();

        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean isKeyHandled = false;

        // Reached only for keys no focused view consumed. Enter in the password field is consumed
        // by its own listener and never arrives here.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            login();
            isKeyHandled = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // back() runs but the key is not marked handled, so super.onKeyDown still receives the
            // back key.
            back();
        }

        // Returns true for Enter; every other key is decided by the default handling.
        return isKeyHandled ? isKeyHandled : super.onKeyDown(keyCode, keyEvent);
    }

    private void back() {
        Intent i = new Intent(LoginActivity.this, LoginOrRegisterSwitcherActivity.class);
        startActivity(i);

        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        finish();
    }

    /**
     * Reads both fields, stops at the first empty one, then sends an AuthRequest with mobile =
     * username. The button and dialog are restored in both network callbacks.
     */
    private void login() {
        final String username = usernameTxt.getText().toString();
        final String password = passwordTxt.getText().toString();

        // The username is checked first. If both fields are empty only the username error shows,
        // and nothing is sent.
        if (!StringUtils.hasText(username)) {
            usernameTxt.setError("请填写登录手机号");
            return;
        }

        // Clearing the error here removes a stale message from an earlier failed attempt once the
        // field is filled.
        usernameTxt.setError(null);

        if (!StringUtils.hasText(password)) {
            passwordTxt.setError("请填写密码");
            return;
        }

        passwordTxt.setError(null);

        // Disabling the button blocks a second tap while the request runs; both success and
        // failure re-enable it before anything else.
        loginButton.setEnabled(false);
        MobclickAgent.onEvent(this, this.getString(R.string.Event_UserLogin));

        final ProgressDialog dialog = new ProgressDialog(this, 0);
        dialog.setMessage(this.getString(R.string.loading_login));
        dialog.show();

        final AuthRequest authRequest = new AuthRequest();
        authRequest.setMobile(username);
        authRequest.setPassword(password);

        // Retrofit delivers these callbacks on the main thread, so the views and dialog can be
        // touched directly.
        getMerchantService().login(authRequest, new Callback<AuthResponse>() {
            @Override
            public void success(final AuthResponse authResponse, Response response) {
                loginButton.setEnabled(true);
                dialog.dismiss();

                // A response without a token counts as failure and only shows a toast; no state is
                // written.
                if (StringUtils.hasText(authResponse.getToken())) {
                    // If storing the token fails, nothing else is saved and the failure toast
                    // below is shown instead.
                    if (PreferencesUtils.setToken(LoginActivity.this, authResponse.getToken())) {
                        PreferencesUtils.setAuthResponse(getApplication(), authResponse);
                        PreferencesUtils.writeUser(getContext(), authResponse.getUser());

                        // Assigned to the field so onDestroy closes it after this activity
                        // finishes.
                        dbHelper = new ValleNixDBHelper(getContext());
                        dbHelper.login(authResponse.getUserId());

                        Intent intent = new Intent(getApplication(), HomeActivity.class);
                        // HomeActivity receives pagerCurrentItem = 1 only when preferences report
                        // an added vehicle; otherwise no extra is sent.
                        if (PreferencesUtils.hasAddVehicle(getApplication())) {
                            intent.putExtra("pagerCurrentItem", 1);
                        }

                        //获取环信id
                        getMerchantService().loginHX(new Callback<HXResponse>() {
                            @Override
                            public void success(HXResponse hxResponse, Response response) {
                                // The chat credentials come from the merchant server, not from the
                                // form. The nickname goes into the static field before the SDK
                                // login, so the nick update below can read it.
                                final String currentUsername = hxResponse.getUsername();
                                final String currentPassword = hxResponse.getPassword();
                                MerchantApplication.currentUserNick = hxResponse.getNickname();

                                EMChatManager.getInstance().login(currentUsername,
                                        currentPassword, new EMCallBack() {//回调
                                    @Override
                                    public void onSuccess() {
                                        // Credentials are saved to the application, and thus to
                                        // the chat helper, only after the SDK login succeeds.
                                        MerchantApplication.getInstance().setUserName(currentUsername);
                                        MerchantApplication.getInstance().setPassword(currentPassword);

                                        // 加载所有本地群和会话
                                        try {
                                            // Groups load, then conversations, then contacts. An
                                            // exception at any step skips the remaining steps of
                                            // this block, but the nickname update after the catch
                                            // still runs.
                                            EMGroupManager.getInstance().loadAllGroups();
                                            EMChatManager.getInstance().loadAllConversations();
                                            List<String> usernames = EMContactManager.getInstance().getContactUserNames();
                                            EMLog.d("roster", "contacts size: " + usernames.size());
                                            // Keyed by username, so a repeated contact name yields
                                            // one entry. Each User carries only its username.
                                            Map<String, User> userlist = new HashMap<String, User>();
                                            for (String username : usernames) {
                                                User user = new User();
                                                user.setUsername(username);

                                                userlist.put(username, user);
                                            }

                                            // 存入内存
                                            MerchantApplication.getInstance().setContactList(userlist);
                                            // 存入db
                                            UserDao dao = new UserDao(LoginActivity.this);
                                            // The same contacts go into the in-memory map and into
                                            // UserDao.
                                            List<User> users = new ArrayList<User>(userlist.values());
                                            dao.saveContactList(users);

                                            // 获取群聊列表
                                            EMGroupManager.getInstance().getGroupsFromServer();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // 更新当前用户的nickname
                                        boolean updatenick = EMChatManager.getInstance()
                                                .updateCurrentUserNick(MerchantApplication.currentUserNick);
                                        // A failed nickname update is only logged; the chat login
                                        // stays in place.
                                        if (!updatenick) {
                                            EMLog.e("LoginActivity", "update current user nick fail");
                                        }

                                    }

                                    @Override
                                    public void onProgress(int progress, String status) {
                                    }

                                    @Override
                                    public void onError(int code, final String message) {
                                    }
                                });

                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // Failure to get chat credentials is only logged; the merchant
                                // login already saved stays in effect.
                                Log.i("LoginActivity", error.toString());
                            }
                        });

                        // Runs right after the chat-credential request is queued, not after it
                        // completes. The chat login and contact loading finish in the background,
                        // and none of their outcomes affect reaching HomeActivity.
                        startActivity(intent);
                        finish();
                    } else {
                        // The token was present but could not be stored. The button is already
                        // re-enabled, so the user can try again.
                        Toast t = Toast.makeText(LoginActivity.this, getString(R.string.login_failure), Toast.LENGTH_LONG);
                        t.show();
                    }
                } else {
                    Toast t = Toast.makeText(LoginActivity.this, getString(R.string.login_failure), Toast.LENGTH_LONG);
                    t.show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Restores the form first, then Guard.handleError reports the network or server
                // error.
                loginButton.setEnabled(true);
                dialog.dismiss();

                Guard.handleError(LoginActivity.this, error);
            }
        });
    }

}
