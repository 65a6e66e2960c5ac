/*
 * Shows a vehicle's web page with a favourite toggle for that vehicle. onCreate configures and
 * loads the WebView, then checkFavourite asks the server for the current state. Each server answer
 * sets favourite and calls invalidateOptionsMenu, so onCreateOptionsMenu rebuilds the item with
 * the matching title. The action calls addFavourite or removeFavourite depending on favourite;
 * both send the same vehicleId parameters. Back walks the page history before it closes the
 * screen.
 */
package com.vallenix.merchant;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.vallenix.merchant.awesome.DrawableAwesome;
import com.vallenix.merchant.domain.FavouriteVehicle;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A market vehicle's page: loads the "url" extra under the "title" extra. The "vehicle" extra (a
 * Vehicle) drives the favourite action: on open the server is asked whether the vehicle is a
 * favourite, and the action then adds it to or removes it from the favourites.
 */
public class KancheVehicleWebViewActivity extends BaseActivity {
    private WebView webView;
    private ProgressBar progressBar;
    private Vehicle vehicle;
    /**
     * Null until the server has answered; the favourite action stays hidden until then.
     */
    private Boolean favourite;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kanche_vehicle_web);
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        // May be null when the extra is missing; then no favourite check is made and the action
        // never shows.
        vehicle = (Vehicle) getIntent().getSerializableExtra("vehicle");
        setTitle(title);

        progressBar = (ProgressBar) findViewById(R.id.kanche_web_progress);
        webView = (WebView) findViewById(R.id.kanche_web_view);
        // Wide viewport with overview mode starts the page zoomed out to fit the screen width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar shows at each page start and hides at each finish, so it also follows
                // navigation inside the page.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        // Without a URL the web view stays blank, but the favourite check still runs.
        if (StringUtils.hasText(url)) {
            webView.loadUrl(url);
        }

        checkFavourite();
    }

    private String getVehicleId() {
        return vehicle == null ? null : vehicle.getId();
    }

    private Map<String, String> vehicleParams() {
        Map<String, String> params = new HashMap<String, String>();
        // Reaches the server only after checkFavourite found a non-empty id, because the action
        // stays hidden until that check answers.
        params.put("vehicleId", getVehicleId());
        return params;
    }

    private void checkFavourite() {
        // With no id, favourite stays null and the action stays hidden.
        if (!StringUtils.hasText(getVehicleId())) {
            return;
        }
        getMerchantService().checkFavourite(vehicleParams(), new Callback<Map<String, Boolean>>() {
            @Override
            public void success(Map<String, Boolean> result, Response response) {
                // Only an explicit true under "result" counts; a null map, a missing key or false
                // all mean it is not a favourite.
                favourite = result != null && Boolean.TRUE.equals(result.get("result"));
                invalidateOptionsMenu();
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure favourite stays null, so the action remains hidden.
                Guard.handleError(getContext(), error);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.kanche_vehicle_web, menu);
        MenuItem item = menu.findItem(R.id.action_favourite);
        item.setIcon(new DrawableAwesome.DrawableAwesomeBuilder(this, R.string.fa_bookmark).build());
        // Hidden until the server answers; after that the title offers removal when favourite is
        // true and adding otherwise.
        item.setVisible(favourite != null);
        item.setTitle(Boolean.TRUE.equals(favourite) ? R.string.favourite_remove : R.string.favourite_add);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_favourite) {
            // Boolean.TRUE.equals avoids unboxing favourite, which is null before the check
            // answers.
            if (Boolean.TRUE.equals(favourite)) {
                removeFavourite();
            } else {
                addFavourite();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addFavourite() {
        getMerchantService().createFavourite(vehicleParams(), new Callback<FavouriteVehicle>() {
            @Override
            public void success(FavouriteVehicle result, Response response) {
                // Local state changes only after the server confirms, and the menu is rebuilt to
                // flip the title.
                favourite = true;
                invalidateOptionsMenu();
                Guard.showMessage(getContext(), R.string.favourite_added);
            }

            @Override
            public void failure(RetrofitError error) {
                Guard.handleError(getContext(), error);
            }
        });
    }

    private void removeFavourite() {
        getMerchantService().deleteFavourite(vehicleParams(), new Callback<Map<String, String>>() {
            @Override
            public void success(Map<String, String> result, Response response) {
                // Set to false after a confirmed removal, so the next tap adds the favourite
                // again.
                favourite = false;
                invalidateOptionsMenu();
                Guard.showMessage(getContext(), R.string.favourite_removed);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the state and the menu stay as they were.
                Guard.handleError(getContext(), error);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
