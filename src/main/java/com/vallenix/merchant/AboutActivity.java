/*
 * Shows the app name as the title and, in the body, a version line built from the package's
 * versionName and versionCode followed by the fixed description text.
 */
package com.vallenix.merchant;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The app's name, version (versionName and versionCode from the package) and a short description.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_text);
        setTitle(R.string.title_about);

        TextView titleTxt = (TextView) findViewById(R.id.intro_title_txt);
        TextView bodyTxt = (TextView) findViewById(R.id.intro_body_txt);

        String version;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = getString(R.string.about_version, info.versionName, info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails the version line is empty, so the body starts with two
            // blank lines before the description.
            version = "";
        }
        titleTxt.setText(R.string.app_name);
        bodyTxt.setText(version + "\n\n" + getString(R.string.about_body));
    }
}
