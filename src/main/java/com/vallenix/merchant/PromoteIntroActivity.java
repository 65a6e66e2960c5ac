/*
 * Fills the shared intro-text layout with the promotion explanation and turns on its action
 * button, which opens the user's own vehicle promotion list. Setting VISIBLE here means the button
 * shows whatever visibility the shared layout declares for it.
 */
package com.vallenix.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Home's promotion tile for a user with the substitute service: explains that substituted
 * vehicles are promoted by the service, and offers the user's own promotion list
 * (PromoteVehiclesActivity with "substituted" false, as Home opens for other users).
 */
public class PromoteIntroActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_text);
        setTitle(R.string.title_promote_intro);

        TextView titleTxt = (TextView) findViewById(R.id.intro_title_txt);
        TextView bodyTxt = (TextView) findViewById(R.id.intro_body_txt);
        titleTxt.setText(R.string.promote_intro_title);
        bodyTxt.setText(R.string.promote_intro_body);

        Button actionButton = (Button) findViewById(R.id.intro_action_btn);
        actionButton.setText(R.string.promote_intro_action);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent promoteVehicles = new Intent(getContext(), PromoteVehiclesActivity.class);
                // Sent as an explicit false rather than left out, so the list shown does not
                // depend on how PromoteVehiclesActivity treats a missing extra.
                promoteVehicles.putExtra("substituted", false);
                startActivity(promoteVehicles);
                // This screen does not finish, unlike the switcher, so Back from the promotion
                // list returns here.
                overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
            }
        });
    }
}
