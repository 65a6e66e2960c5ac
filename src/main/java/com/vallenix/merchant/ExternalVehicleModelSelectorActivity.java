/*
 * Lets the user pick a vehicle model on a third-party site by drilling through three lists: brand,
 * then series grouped by vendor, then model. The static vehicle must be set through setVehicle
 * before the activity starts, because onCreate reads its spec to build the header message. Each
 * level is a SelectorWithHeaderFragment that is handed its level index and this activity as
 * listener. Its clicks come back through onItemClick, which asks the merchant service for the next
 * level. The loaded items then go to showTarget, which attaches, shows or hides the fragments.
 * Choosing a model finishes with RESULT_OK, carrying shareJobId and the model id.
 */
package com.vallenix.merchant;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.domain.ui.SelectorItem;
import com.vallenix.merchant.fragments.SelectorWithHeaderFragment;
import com.vallenix.merchant.utils.CollectionUtils;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements Serializable so the activity itself can be stored in each fragment's argument bundle
 * under "listener".
 */
public class ExternalVehicleModelSelectorActivity extends BaseActivity implements SelectorWithHeaderFragment.ItemSelectedListener, Serializable {
    private SelectorWithHeaderFragment levelOne;
    private SelectorWithHeaderFragment levelTwo;
    private SelectorWithHeaderFragment levelThree;
    /**
     * Selection made at each level; clicking a shallower level clears the deeper ones to null.
     */
    private SelectorItem levelOneItem;
    private SelectorItem levelTwoItem;
    private SelectorItem levelThreeItem;

    /**
     * Static, so it is shared by every instance and survives between launches; onCreate
     * dereferences it, so it must be non-null before the activity is created.
     */
    private static Vehicle vehicle;

    private String site;
    private String vehicleModel;
    private TextView textView;
    private String shareJobId;

    public static Vehicle getVehicle() {
        return vehicle;
    }

    public static void setVehicle(Vehicle vehicle) {
        ExternalVehicleModelSelectorActivity.vehicle = vehicle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_extrenal_vehicle_model_selector);

        // The site key is used twice: to look up a display name for the message, and as the "site"
        // parameter of every lookup request.
        site = getIntent().getStringExtra("site");
        this.vehicleModel = vehicle.getSpec().getDisplayValue();
        shareJobId = getIntent().getStringExtra("shareJobId");

        Map<String, String> thirdpartyMap = CollectionUtils.toMap(getResources().getStringArray(R.array.third_party_website_keys), getResources().getStringArray(R.array.third_party_website_names));
        // Map.get returns null for a key the map lacks, and the message then shows "null" as the
        // site name.
        String siteName = thirdpartyMap.get(site);

        this.textView = (TextView) findViewById(R.id.textView);
        String msg = "您在" + "示例平台" + "选择的\"" + vehicleModel + "\"在" + siteName + "没有找到相关车型" + ", 请手动选择";
        textView.setText(msg);

        // Only level one is attached here; levels two and three are built now but added to
        // content_frame by showTarget the first time they receive items.
        levelOne = new SelectorWithHeaderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("level", 0);
        // The same activity instance is passed to every level; the fragment reports back with its
        // "level" value so onItemClick can tell the lists apart.
        bundle.putSerializable("listener", this);
        levelOne.setArguments(bundle);
        getFragmentManager().beginTransaction()
                .add(R.id.content_frame, levelOne, "levelOne")
                .commit();

        levelTwo = new SelectorWithHeaderFragment();
        bundle = new Bundle();
        bundle.putInt("level", 1);
        bundle.putSerializable("listener", this);
        levelTwo.setArguments(bundle);

        levelThree = new SelectorWithHeaderFragment();
        bundle = new Bundle();
        bundle.putInt("level", 2);
        bundle.putSerializable("listener", this);
        levelThree.setArguments(bundle);

        getActionBar().setTitle("车型匹配");

        // The brand list is requested at once; series and models are only requested after clicks.
        loadLevelOne();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Leaving through the home button returns RESULT_CANCELED with no data intent.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void loadLevelOne() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("site", site);
        loadBrands(parameters, levelOne);
    }

    private void loadLevelTwo (SelectorItem levelOneItem) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("site", site);
        // The brand item's value is the brand name itself, as created in loadBrands.
        parameters.put("brand", levelOneItem.getValue());

        loadSeries(parameters, levelTwo);
    }

    private void loadLevelThree (SelectorItem levelTwoItem) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("site", site);
        // This map is the extra attached to each series item in loadSeries, which holds the brand,
        // vendor and series keys read below.
        Map<String, String> extra = (Map<String, String>) levelTwoItem.getExtra();
        parameters.put("brand", extra.get("brand"));
        parameters.put("vendor", extra.get("vendor"));
        parameters.put("series", extra.get("series"));

        loadModels(parameters, levelThree);
    }

    /**
     * Each load shows a progress dialog that is dismissed on both success and failure; failures
     * are passed to Guard.handleError.
     */
    private void loadBrands(Map<String, String> parameters, final SelectorWithHeaderFragment target) {
        final ProgressDialog dialog = new ProgressDialog(this, 0);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();

        final Context activity = this;

        getMerchantService().findExternalVehicleBrands(parameters, new Callback<Map<String, List<String>>>() {
            @Override
            public void success(Map<String, List<String>> stringListMap, Response response) {
                List<String> brands = stringListMap.get("result");
                ArrayList<SelectorItem> items = new ArrayList<>();
                for (String brand : brands) {
                    // The header letter becomes both the display header (upper-cased) and the
                    // numeric header id, so brands with the same first letter fall under one
                    // header.
                    char header = StringUtils.getFirstLetterOfPinyin(brand);
                    SelectorItem item = SelectorItem.create(brand, brand, String.valueOf(header).toUpperCase(), "");
                    item.setHeaderId(header);
                    items.add(item);
                }

                // Only the header letter is compared, and Collections.sort is stable, so brands
                // sharing a letter keep the order the server returned them in.
                Collections.sort(items, new Comparator<SelectorItem>() {
                    @Override
                    public int compare(SelectorItem lhs, SelectorItem rhs) {
                        return String.CASE_INSENSITIVE_ORDER.compare(lhs.getHeader(), rhs.getHeader());
                    }
                });

                showTarget(target, items);
                dialog.dismiss();
            }

            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();
                Guard.handleError(activity, error);
            }
        });
    }

    private void loadSeries(final Map<String, String> parameters, final SelectorWithHeaderFragment target) {
        final ProgressDialog dialog = new ProgressDialog(this, 0);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();

        final Context activity = this;

        getMerchantService().findExternalVehicleSeries(parameters, new Callback<Map<String, List<Map<String, Object>>>>() {
            @Override
            public void success(Map<String, List<Map<String, Object>>> stringListMap, Response response) {
                // Each entry is one vendor with its list of series; the loop flattens them into
                // one item per series, headed by the vendor.
                List<Map<String, Object>> list = stringListMap.get("result");

                ArrayList<SelectorItem> items = new ArrayList<>();

                for (Map<String, Object> map : list) {
                    // String.valueOf turns a missing vendor into the text "null" rather than
                    // failing.
                    String vendor = String.valueOf(map.get("vendor"));

                    List<String> seires = (List<String>)map.get("series");

                    for (String s : seires) {
                        SelectorItem item = SelectorItem.create(s, s, vendor, "");
                        // These three keys are exactly the parameters loadLevelThree sends for the
                        // model request.
                        Map<String, String> extra = new HashMap<>();
                        extra.put("brand", parameters.get("brand"));
                        extra.put("series", s);
                        extra.put("vendor", vendor);
                        item.setExtra(extra);
                        // Series of the same vendor get equal hash codes and so share one header
                        // group.
                        item.setHeaderId(vendor.hashCode());

                        items.add(item);
                    }
                }

                showTarget(target, items);
                dialog.dismiss();
            }

            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();
                Guard.handleError(activity, error);
            }
        });
    }

    private void loadModels(Map<String, String> parameters, final SelectorWithHeaderFragment target) {
        final ProgressDialog dialog = new ProgressDialog(this, 0);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();

        final Context activity = this;
        getMerchantService().findExternalVehicleModels(parameters, new Callback<Map<String, List<Map<String, Object>>>>() {
            @Override
            public void success(Map<String, List<Map<String, Object>>> stringListMap, Response response) {
                List<Map<String, Object>> list = stringListMap.get("result");

                ArrayList<SelectorItem> items = new ArrayList<>();

                for (Map<String, Object> map : list) {
                    String modelName = String.valueOf(map.get("modelName"));
                    String modelId = String.valueOf(map.get("modelId"));

                    // Displays modelName but stores modelId as the value, which back() returns to
                    // the caller.
                    SelectorItem item = SelectorItem.create(modelName, modelId, "", "");
                    // Every model gets the same header id and an empty header, so the model list
                    // forms a single group.
                    item.setHeaderId(100);
                    items.add(item);
                }
                showTarget(target, items);
                dialog.dismiss();
            }

            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();
                Guard.handleError(activity, error);
            }
        });
    }

    /**
     * Routes items by identity comparison against the three fragment fields; level one is already
     * attached from onCreate, so it only needs its items replaced.
     */
    private void showTarget(SelectorWithHeaderFragment target, List<SelectorItem> items) {
        if (levelOne == target) {
            levelOne.setItems(items);
        }

        if (levelTwo == target) {
            if (!target.isAdded()) {
                getFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .add(R.id.content_frame, levelTwo, "levelTwo")
                        .commit();
            }
            // Showing a new series list hides level three, so a model list from an earlier series
            // does not stay on screen; it is shown again once new models arrive.
            if (!levelThree.isAdded() || !levelThree.isHidden()) {
                getFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                        .hide(levelThree)
                        .commit();
            }
            levelTwo.setItems(items);
        }

        if (levelThree == target) {
            if (!levelThree.isAdded()) {
                getFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .add(R.id.content_frame, levelThree, "levelThree")
                        .commit();
            }
            if (levelThree.isHidden()) {
                getFragmentManager().beginTransaction()
                        .show(levelThree)
                        .commit();
            }
            levelThree.setItems(items);
        }
    }

    @Override
    public void onItemClick(int level, SelectorItem item) {
        // The load call is asynchronous, so the selection fields below are updated before its
        // callback can run.
        if (level == 0) {
            loadLevelTwo(item);
            levelOneItem = item;
            levelTwoItem = null;
            levelThreeItem = null;
        }

        if (level == 1) {
            loadLevelThree(item);
            levelTwoItem = item;
            levelThreeItem = null;
        }

        // Picking a model ends the flow immediately.
        if (level == 2) {
            levelThreeItem = item;
            back();
        }
    }

    /**
     * Sends back the job id received at launch together with the chosen model's id.
     */
    private void back() {
        Intent data = new Intent();
        data.putExtra("shareJobId", this.shareJobId);
        data.putExtra("modelId", levelThreeItem.getValue());

        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        setResult(RESULT_OK, data);
        finish();
    }
}
