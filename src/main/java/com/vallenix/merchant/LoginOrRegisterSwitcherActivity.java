/*
 * Decides where the app starts: a stored token skips straight to HomeActivity, and otherwise two
 * buttons lead to sign-in or registration. Every exit path starts the next activity and then
 * finishes this one, so the switcher is never left in the back stack under the screen it opened.
 * The token check runs before setContentView, so a signed-in user never inflates the switcher
 * layout.
 */
package com.vallenix.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.vallenix.merchant.data.PreferencesUtils;

/**
 * The launcher and the logged-out entry. With a stored token it goes straight to HomeActivity;
 * otherwise it offers sign-in (LoginActivity) and registration (VerifyInviterActivity). Both
 * targets come back here through their own Back/Up, so this screen finishes when it leaves.
 */
public class LoginOrRegisterSwitcherActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The return after finish() is needed: without it the layout and button wiring below would
        // still run on an activity that is already finishing.
        if (PreferencesUtils.hasToken(getContext())) {
            Intent home = new Intent(this, HomeActivity.class);
            startActivity(home);
            finish();
            return;
        }

        setContentView(R.layout.activity_switcher);
        // This is the first screen, so there is nothing to go up to.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(false);
            getActionBar().setHomeButtonEnabled(false);
        }

        Button loginButton = (Button) findViewById(R.id.switcher_login_btn);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                startActivity(intent);
                // The slide animation is set right after startActivity so it applies to this
                // transition; finish() then takes the switcher off the back stack.
                overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
                finish();
            }
        });

        Button registerButton = (Button) findViewById(R.id.switcher_register_btn);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), VerifyInviterActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
                finish();
            }
        });
    }
}
