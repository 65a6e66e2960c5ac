/*
 * Shows a web page named by the launching intent's "url" extra, with the "title" extra as the
 * screen title. It adds back, forward and refresh buttons, and moves the progress bar into the
 * action bar. A WebViewClient catches sms: and tel: links and passes them to the messaging and
 * dialer apps instead of loading them. The same client shows the progress bar when a page starts
 * and hides it when the page finishes, and a WebChromeClient feeds load progress to the bar. The
 * hardware back key walks back through page history before it closes the screen. The Up button
 * closes the screen, and the refresh menu item reloads the page.
 */
package com.vallenix.merchant;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.vallenix.merchant.awesome.DrawableAwesome;

public class WebViewActivity extends BaseActivity {
    private WebView webView;
    private ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        webView = (WebView) findViewById(R.id.webView);
        WebViewClient client = new WebViewClient() {
            private WebView view;
            private String url;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // For "sms:123", smsto becomes "smsto:123" and number becomes "123"; replace()
                // changes every "sms:" in the string, not just the prefix.
                if (url.startsWith("sms:")) {
                    String smsto = url.replace("sms:", "smsto:");
                    String number = url.replace("sms:", "");
                    Intent text = new Intent(Intent.ACTION_VIEW, Uri.parse(smsto));
                    text.putExtra("address", number);
                    startActivity(text);
                    // Returning true tells the WebView the link was handled, so it does not try to
                    // load the sms: URL itself.
                    return true;
                } else if (url.startsWith("tel:")) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(call);
                    return true;
                }
                // Every other URL falls through to the default handling.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The progress bar shown here is the view moved into the action bar at the end of
                // onCreate.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

        };
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The WebView reports progress from 0 to 100, and the value is passed on
                // multiplied by 100, so 42 becomes 4200 against the bar's max.
                progressBar.setProgress(progress * 100);
            }
        };
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(client);
        // The SuppressLint on onCreate covers this call, which enables JavaScript for every page
        // this view loads.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        // Wide viewport together with overview mode lays pages out at their own viewport width and
        // zooms out to fit the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.loadUrl(url);
        setTitle(title);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        Button backButton = (Button) findViewById(R.id.web_back_btn);
        Button forwardButton = (Button) findViewById(R.id.web_forward_btn);
        Button refreshButton = (Button) findViewById(R.id.web_refresh_btn);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goBack();
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        ViewGroup toolBar = (ViewGroup) findViewById(R.id.tool_bar);
        // The bar must be detached from the toolbar layout first because a view can have only one
        // parent; it then becomes the action bar's custom view.
        toolBar.removeView(progressBar);
        progressBar.setVisibility(View.VISIBLE);
        getActionBar().setCustomView(progressBar);
        getActionBar().setDisplayShowCustomEnabled(true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.browser, menu);
        MenuItem refresh = menu.findItem(R.id.action_refresh);
        // The refresh item's icon is built from the fa_refresh string resource through
        // DrawableAwesome, replacing whatever icon the menu XML sets.
        Drawable drawable = new DrawableAwesome.DrawableAwesomeBuilder(this, R.string.fa_refresh).build();
        refresh.setIcon(drawable);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back steps through page history while any exists, and only closes the screen from
            // the first page.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            // Returning true consumes the back key, so the default handling does not also finish
            // the activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_refresh) {
            webView.reload();
        } else if (item.getItemId() == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Both the refresh and Up branches report the item as handled.
        return true;
    }
}
