/*
 * Puts the substitute service title and body into the shared intro-text layout and sets the screen
 * title; nothing else is wired up.
 */
package com.vallenix.merchant;

import android.os.Bundle;
import android.widget.TextView;

/**
 * The substitute (代运营) service explained, for a user who has not got it (status "invalid").
 * A plain text screen with Up; no extras, no result.
 */
public class SubstituteIntroActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_text);
        setTitle(R.string.title_substitute_intro);

        // These ids are shared with the other intro screens, so renaming them in
        // activity_intro_text affects all of them.
        TextView titleTxt = (TextView) findViewById(R.id.intro_title_txt);
        TextView bodyTxt = (TextView) findViewById(R.id.intro_body_txt);
        titleTxt.setText(R.string.substitute_intro_title);
        bodyTxt.setText(R.string.substitute_intro_body);
    }
}
