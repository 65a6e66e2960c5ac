/*
 * Puts the expired-service title and body into the shared intro-text layout and sets the screen
 * title; nothing else is wired up.
 */
package com.vallenix.merchant;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shown when the user's substitute (代运营) service has expired (status "expired").
 * A plain text screen with Up; no extras, no result.
 */
public class SubstitutePauseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_text);
        setTitle(R.string.title_substitute_pause);

        // These ids are shared with the other intro screens, so renaming them in
        // activity_intro_text affects all of them.
        TextView titleTxt = (TextView) findViewById(R.id.intro_title_txt);
        TextView bodyTxt = (TextView) findViewById(R.id.intro_body_txt);
        titleTxt.setText(R.string.substitute_pause_title);
        bodyTxt.setText(R.string.substitute_pause_body);
    }
}
