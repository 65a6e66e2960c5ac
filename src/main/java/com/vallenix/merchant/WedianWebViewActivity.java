package com.vallenix.merchant;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.vallenix.merchant.dialogs.SocialShareDialog;
import com.umeng.analytics.MobclickAgent;

/**
 * Same browser, but with a share menu in place of the refresh menu.
 */
public class WedianWebViewActivity extends WebViewActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_share) {
            // Logs the analytics event before opening the share dialog. The item then still goes
            // on to the parent handler.
            MobclickAgent.onEvent(getApplicationContext(), "WeidianShare");
            share();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.weidian, menu);
        // super is not called, so the parent's browser menu and its refresh icon are never
        // inflated.
        return true;
    }

    private void share() {
        SocialShareDialog socialShareDialog = new SocialShareDialog();
        Bundle bundle = new Bundle();
        // The dialog gets the Weidian action and the same "url" extra the page was loaded from.
        bundle.putInt("action", SocialShareDialog.SHARE_WEIDIAN);
        bundle.putString("url", getIntent().getStringExtra("url"));
        socialShareDialog.setArguments(bundle);
        socialShareDialog.show(getSupportFragmentManager(), "socialShareDialog");
    }
}
