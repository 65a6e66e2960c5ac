/*
 * Shows a paged list of vehicles found by a remote search and lets the user narrow it with filter
 * buttons. Each filter choice, whether from a selector dialog or from the area and brand picker
 * activities, is stored in selectFilters under a comma-joined list of request field names.
 * search() then rebuilds the query parameters from all stored choices and asks the merchant
 * service for one page. Every new choice or clear sets currentPage back to 0 so the list is
 * replaced, while the footer button moves to the next page and appends to it.
 */
package com.vallenix.merchant;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.vallenix.merchant.adpaters.KancheVehiclesAdapter;
import com.vallenix.merchant.dialogs.SingleItemSelectorDialog;
import com.vallenix.merchant.domain.Consts;
import com.vallenix.merchant.domain.SearchResponse;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.http.MerchantService;
import com.vallenix.merchant.utils.CollectionUtils;
import com.vallenix.merchant.utils.DateUtils;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class KancheVehiclesActivity extends BaseActivity {
    /**
     * Each constant is both the selector type given to the dialog and the selectFilters key; its
     * comma-separated names are the request fields that the values at the same positions of the
     * chosen item's key are sent as.
     */
    public static final String PRICE_FROM_PRICE_TO = "priceFrom,priceTo";
    public static final String REGISTRATION_DATE_TO_REGISTRATION_DATE_FROM = "registrationDateTo,registrationDateFrom";
    public static final String BRAND_SERIES_SALE_NAME = "brand,series,saleName";
    public static final String ORDER_DIRECTION = "order,direction";
    public static final String MILEAGE_FROM_MILEAGE_TO = "mileageFrom,mileageTo";
    /**
     * Zero-based page index sent as the page parameter; each new filter choice or clear sets it
     * back to 0.
     */
    private int currentPage = 0;
    private KancheVehiclesAdapter adapter;
    private ListView listView;
    private Button brandFilterBtn;
    private SingleItemSelectorDialog selectorDialog;
    private Button priceFilterBtn;
    private Button ageFilterBtn;
    private Button sortBtn;
    private Button clearFilterBtn;
    private Button areaFilterBtn;
    private Button mileageFilterBtn;
    private Button loadButton;
    /**
     * Shared by all seven filter buttons and dispatched on view id. Price, age, sort and mileage
     * build key/label items from paired string arrays and open the selector dialog, while brand
     * and area start picker activities whose results arrive in onActivityResult.
     */
    private View.OnClickListener filterButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.brand_filter_btn:
                    Intent selectBrand = new Intent(getContext(), VehicleModelSelectorActivity.class);
                    selectBrand.putExtra("allowUnlimited", true);
                    startActivityForResult(selectBrand, Consts.SELECT_VEHICLE_MODEL);
                    break;
                case R.id.price_filter_btn:
                    String[] prices = getResources().getStringArray(R.array.price_filter_keys);
                    String[] priceLabels = getResources().getStringArray(R.array.price_filter_labels);
                    openSelector(CollectionUtils.toMapList(prices, priceLabels), PRICE_FROM_PRICE_TO);
                    break;
                case R.id.age_filter_btn:
                    String[] ages = getResources().getStringArray(R.array.age_filter_keys);
                    String[] ageLabels = getResources().getStringArray(R.array.age_filter_labels);
                    openSelector(CollectionUtils.toMapList(ages, ageLabels), REGISTRATION_DATE_TO_REGISTRATION_DATE_FROM);
                    break;
                case R.id.sort_btn:
                    String[] sortKeys = getResources().getStringArray(R.array.sort_keys);
                    String[] sortLabels = getResources().getStringArray(R.array.sort_labels);
                    openSelector(CollectionUtils.toMapList(sortKeys, sortLabels), ORDER_DIRECTION);
                    break;
                case R.id.area_filter_btn:
                    Intent intent = new Intent(getContext(), AreaSelectorActivity.class);
                    // The area picker gets a level count of 1 and may return an unlimited choice;
                    // its result is read as a province name and code.
                    intent.putExtra("levels", 1);
                    intent.putExtra("allowUnlimited", true);
                    startActivityForResult(intent, Consts.SELECT_AREA);
                    break;
                case R.id.mileage_filter_btn:
                    String[] mileageKeys = getResources().getStringArray(R.array.mileage_filter_keys);
                    String[] mileageLabels = getResources().getStringArray(R.array.mileage_filter_labels);
                    openSelector(CollectionUtils.toMapList(mileageKeys, mileageLabels), MILEAGE_FROM_MILEAGE_TO);
                    break;
                case R.id.clear_filter_btn:
                    // Clearing does nothing when no filter is set, so no needless search runs.
                    if (!selectFilters.isEmpty()) {
                        resetFilters();
                        currentPage = 0;
                        search();
                    }
                    break;
            }
        }
    };
    /**
     * Maps a filter type to its chosen item, which holds a comma-joined key and a display label.
     * There is one entry per type, so a new choice for the same type replaces the old one; area is
     * stored under the single field city.
     */
    private Map<String, Map<String, String>> selectFilters = new HashMap<String, Map<String, String>>();

    /**
     * Shows a fresh single-choice dialog for the given type, closing any open one first so only
     * one is on screen. The attached listener updates the matching button, stores the chosen item
     * and restarts the search from page 0.
     */
    private void openSelector(List<Map<String, String>> items, String type) {
        if (selectorDialog != null) {
            selectorDialog.dismiss();
        }
        selectorDialog = new SingleItemSelectorDialog();
        SingleItemSelectorDialog.OnChoiceMadeListener listener = new SingleItemSelectorDialog.OnChoiceMadeListener() {
            @Override
            public void onSelect(String type, Map<String, String> item) {
                String label = item.get("label");
                if (PRICE_FROM_PRICE_TO.equals(type)) {
                    priceFilterBtn.setText(label);
                    priceFilterBtn.setTextColor(getResources().getColor(R.color.filter_text_color_selected));
                }
                if (REGISTRATION_DATE_TO_REGISTRATION_DATE_FROM.equals(type)) {
                    ageFilterBtn.setText(label);
                    ageFilterBtn.setTextColor(getResources().getColor(R.color.filter_text_color_selected));
                }
                if (ORDER_DIRECTION.equals(type)) {
                    sortBtn.setText(label);
                    sortBtn.setTextColor(getResources().getColor(R.color.filter_text_color_selected));
                }
                if (MILEAGE_FROM_MILEAGE_TO.equals(type)) {
                    mileageFilterBtn.setText(label);
                    mileageFilterBtn.setTextColor(getResources().getColor(R.color.filter_text_color_selected));
                }
                // Storing the whole item keeps its key for search and its label for the collapsed
                // filter summary.
                selectFilters.put(type, item);
                currentPage = 0;
                search();
            }
        };
        // The items are set on the dialog directly and also placed in its arguments, together with
        // the listener and type.
        selectorDialog.setItems(items);
        Bundle bundle = new Bundle();
        bundle.putSerializable("listener", listener);
        bundle.putString("type", type);
        // Kept in the arguments too, so a dialog rebuilt by the system still has its items.
        bundle.putSerializable("items", (Serializable) items);
        selectorDialog.setArguments(bundle);
        selectorDialog.show(getSupportFragmentManager(), "selectorDialog");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SELECT_AREA and SELECT_VEHICLE_MODEL match the request codes used by the area and brand
        // buttons in filterButtonListener.
        if (requestCode == Consts.SELECT_AREA && resultCode == RESULT_OK) {
            // The province code becomes the city parameter in search, since that one-word field
            // name splits into a single field.
            String provinceName = data.getStringExtra("provinceName");
            String provinceCode = data.getStringExtra("provinceCode");
            Map<String, String> item = new HashMap<String, String>();
            areaFilterBtn.setText(provinceName);
            item.put("key", provinceCode);
            item.put("label", provinceName);
            selectFilters.put("city", item);
            currentPage = 0;
            areaFilterBtn.setTextColor(getResources().getColor(R.color.filter_text_color_selected));
            search();
        }
        if (requestCode == Consts.SELECT_VEHICLE_MODEL && resultCode == RESULT_OK) {
            String label = data.getStringExtra("label");
            String brand = data.getStringExtra("brand");
            String series = data.getStringExtra("series");
            String saleName = data.getStringExtra("saleName");

            Map<String, String> item = new HashMap<String, String>();
            // A picker result without a label is shown with a fixed fallback label instead of a
            // blank button.
            if (!StringUtils.hasText(label)) {
                label = "不限";
            }
            brandFilterBtn.setText(label);
            brandFilterBtn.setTextColor(getResources().getColor(R.color.filter_text_color_selected));
            // The three values are joined in the same order as the fields in
            // BRAND_SERIES_SALE_NAME, so search pairs brand, series and sale name by position.
            item.put("key", brand + "," + series + "," + saleName);
            item.put("label", label);
            selectFilters.put(KancheVehiclesActivity.BRAND_SERIES_SALE_NAME, item);

            currentPage = 0;
            search();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Empties the stored choices and puts every filter button's text and colour back to its
     * default; callers reset the page and search afterwards.
     */
    private void resetFilters() {
        selectFilters.clear();
        brandFilterBtn.setText(R.string.filter_label_brand);
        brandFilterBtn.setTextColor(getResources().getColor(R.color.filter_text_color_default));
        priceFilterBtn.setText(R.string.filter_label_price);
        priceFilterBtn.setTextColor(getResources().getColor(R.color.filter_text_color_default));
        ageFilterBtn.setText(R.string.filter_label_age);
        ageFilterBtn.setTextColor(getResources().getColor(R.color.filter_text_color_default));
        sortBtn.setText(R.string.filter_label_sort);
        sortBtn.setTextColor(getResources().getColor(R.color.filter_text_color_default));
        areaFilterBtn.setText(R.string.filter_label_area);
        areaFilterBtn.setTextColor(getResources().getColor(R.color.filter_text_color_default));
        mileageFilterBtn.setText(R.string.filter_label_mileage);
        mileageFilterBtn.setTextColor(getResources().getColor(R.color.filter_text_color_default));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kanche_vehicles);
        brandFilterBtn = (Button) findViewById(R.id.brand_filter_btn);
        priceFilterBtn = (Button) findViewById(R.id.price_filter_btn);
        ageFilterBtn = (Button) findViewById(R.id.age_filter_btn);
        sortBtn = (Button) findViewById(R.id.sort_btn);
        areaFilterBtn = (Button) findViewById(R.id.area_filter_btn);
        mileageFilterBtn = (Button) findViewById(R.id.mileage_filter_btn);
        clearFilterBtn = (Button) findViewById(R.id.clear_filter_btn);


        brandFilterBtn.setOnClickListener(filterButtonListener);
        priceFilterBtn.setOnClickListener(filterButtonListener);
        ageFilterBtn.setOnClickListener(filterButtonListener);
        sortBtn.setOnClickListener(filterButtonListener);
        areaFilterBtn.setOnClickListener(filterButtonListener);
        mileageFilterBtn.setOnClickListener(filterButtonListener);
        clearFilterBtn.setOnClickListener(filterButtonListener);

        // The two filter rows are shown and hidden together; when collapsed, the toggle button
        // shows either its default text or the labels of the chosen filters.
        final View filterOne = findViewById(R.id.filter_one);
        final View filterTwo = findViewById(R.id.filter_two);
        final Button expandBtn = (Button) findViewById(R.id.expand_btn);
        expandBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterOne.getVisibility() == View.GONE) {
                    expandBtn.setText(R.string.close_vehicle_filters);
                    filterOne.setVisibility(View.VISIBLE);
                    filterTwo.setVisibility(View.VISIBLE);
                } else {
                    if (selectFilters.isEmpty()) {
                        expandBtn.setText(R.string.expand_vehicle_filters);
                    } else {
                        expandBtn.setText(getSelectFiltersLabels());
                    }
                    filterOne.setVisibility(View.GONE);
                    filterTwo.setVisibility(View.GONE);
                }
            }
        });

        listView = (ListView) findViewById(R.id.list_view);
        // The adapter starts empty and is filled by the first search at the end of onCreate.
        adapter = new KancheVehiclesAdapter(new ArrayList<Vehicle>(),getContext());
        View footer = getLayoutInflater().inflate(R.layout.list_footer, null, false);
        loadButton = (Button) footer.findViewById(R.id.load_btn);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page is advanced before searching, so the response is appended to the
                // existing rows; a failed search takes it back.
                currentPage++;
                search();
            }
        });
        // The load button stays hidden until a search succeeds, and that success decides whether
        // more pages remain.
        loadButton.setVisibility(View.GONE);
        // The footer is added before setAdapter, which older Android releases require.
        listView.addFooterView(footer);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer row has no data item, so this can be null; startViewer ignores null.
                Vehicle vehicle = (Vehicle) parent.getItemAtPosition(position);
                startViewer(vehicle);
            }
        });
        listView.setAdapter(adapter);
         search();
    }

    /**
     * Joins each chosen filter's label with a trailing space, in the map's iteration order, which
     * a HashMap does not fix; price and area labels A and B give either "A B " or "B A ".
     */
    private String getSelectFiltersLabels() {
        Iterator<Map.Entry<String, Map<String, String>>> iterator = selectFilters.entrySet().iterator();
        StringBuilder sb = new StringBuilder();
        while (iterator.hasNext()) {
            sb.append(iterator.next().getValue().get("label"));
            sb.append(" ");
        }
        return sb.toString();
    }


    /**
     * Opens the vehicle's detail page in a web view activity, passing a URL built from the vehicle
     * id, a title and the vehicle itself.
     */
    private void startViewer(Vehicle vehicle) {
        if (vehicle != null) {
            Intent intent = new Intent(getContext(), KancheVehicleWebViewActivity.class);
            intent.putExtra("url", MerchantService.CurrentAppConfig.getVehicleUrl(vehicle.getId()));
            intent.putExtra("title", "车辆详情");
            intent.putExtra("vehicle", vehicle);
            startActivity(intent);
            // A slide animation replaces the default transition into the viewer.
            overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
        }
    }

    /**
     * Builds request parameters from every stored filter and fetches page currentPage with twenty
     * rows, showing a progress dialog that both callbacks dismiss.
     */
    private void search() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("搜索中...");
        dialog.show();
        Map<String, String> params = new HashMap<String, String>();
        Iterator<Map.Entry<String, Map<String, String>>> it = selectFilters.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, Map<String, String>> entry = it.next();
            String field = entry.getKey();
            String value = entry.getValue().get("key");
            // an unlimited filter has no key; skip it and keep the others
            if (!StringUtils.hasText(value)) {
                continue;
            }
            // Fields and values are paired by position: for PRICE_FROM_PRICE_TO with key "5,10",
            // priceFrom gets toTenK of 5 and priceTo gets toTenK of 10. A key with fewer values
            // than fields leaves the remaining fields out, and an empty value skips only that
            // field.
            List<String> fields = StringUtils.split(field, ",");
            List<String> values = StringUtils.split(value, ",");

            for (int i = 0; i < fields.size(); i++) {
                String f = fields.get(i);
                if (i >= values.size()) {
                    break;
                }
                String v = values.get(i);
                if (StringUtils.hasText(v)) {
                    // Price and mileage values pass through toTenK, registration bounds are parsed
                    // as whole numbers and turned into dates before now by DateUtils, and anything
                    // else, such as order and direction, is sent unchanged.
                    if (f.startsWith("price") || f.startsWith("mileage")) {
                        params.put(f, "" + StringUtils.toTenK(v));
                    } else if (f.startsWith("registrationDateFrom")) {
                        params.put(f, DateUtils.getBeforeDateSinceNow(Integer.parseInt(v)));
                    } else if (f.startsWith("registrationDateTo")) {
                        params.put(f, DateUtils.getBeforeDateSinceNow(Integer.parseInt(v)));
                    } else {
                        params.put(f, v);
                    }
                }
            }
        }
        Log.i("Merchant", params.toString());
        // With no usable filter the search defaults to newest first; a chosen sort already
        // supplies order and direction, so this default is not added then.
        if (params.size() == 0) {
            params.put("order", "time");
            params.put("direction", "desc");
        }
        // Paging parameters are added after the empty check so they never hide the no-filter case.
        params.put("page", "" + currentPage);
        params.put("size", "20");
        // The call is asynchronous, so the callbacks below run after search has returned.
        getNoFuckingParamsMerchantService().searchVehicles(params, new retrofit.Callback<SearchResponse>() {
            @Override
            public void success(SearchResponse searchResponse, Response response) {
                dialog.dismiss();
                // The page reported by the response, not currentPage, decides whether the rows
                // replace the list (page 0) or are appended.
                if (searchResponse.getPage() == 0) {
                    adapter.refresh(searchResponse.getVehicles());
                } else {
                    adapter.append(searchResponse.getVehicles());
                }
                loadButton.setVisibility(View.VISIBLE);
                try {
                    // More can be loaded while the rows shown are fewer than the total count the
                    // server reports; for instance 40 rows out of a count of 45 keep the button
                    // enabled, while 45 out of 45 disable it.
                    if (adapter.getCount() < searchResponse.getCount()) {
                        loadButton.setEnabled(true);
                        loadButton.setText(R.string.load_more);
                    } else {
                        loadButton.setEnabled(false);
                        loadButton.setText(R.string.no_more);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();
                // A failed "load more" is asked for again on the next tap.
                if (currentPage > 0) {
                    currentPage--;
                }
                // Showing the error is left to Guard, given the activity context.
                Guard.handleError(getContext(), error);
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
