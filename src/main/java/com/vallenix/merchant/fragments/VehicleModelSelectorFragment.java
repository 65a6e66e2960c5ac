/*
 * Shows a sticky-header list of vehicle brands, series or models and passes the tapped entry to an
 * ItemSelectedListener. The type field picks which VehicleModelsDBHelper query runs, whether the
 * letter index shows, and how wide the panel is. onCreate builds a first adapter synchronously,
 * and onCreateView then starts a background reload that replaces it. updateDataWithCondition
 * stores a parent selection and reloads. When the allowUnlimited argument is set, an extra
 * "unlimited" entry is placed at the head of each reloaded list.
 */
package com.vallenix.merchant.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vallenix.merchant.R;
import com.vallenix.merchant.adpaters.VehicleSelectorAdapter;
import com.vallenix.merchant.awesome.DrawableAwesome;
import com.vallenix.merchant.awesome.LetterView;
import com.vallenix.merchant.data.VehicleModelsDBHelper;
import com.vallenix.merchant.domain.VehicleModel;
import com.vallenix.merchant.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class VehicleModelSelectorFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Levels of the selector; setType chooses one, and onItemClick reports it back to the
     * listener.
     */
    public static final int VEHICLE_TYPE_BRAND = 0;
    public static final int VEHICLE_TYPE_SERIES = 1;
    public static final int VEHICLE_TYPE_MODEL = 2;

    /**
     * Read in onCreate and onCreateView, so setType must be called before the fragment is created
     * to affect the first load and the layout.
     */
    private int type = VEHICLE_TYPE_BRAND;
    private static final String TAG = "Merchant:VehicleModelSelectorFragment";

    private StickyListHeadersListView listView;
    private VehicleSelectorAdapter vehicleSelectorAdapter;
    /**
     * Parent selection passed to the series and model queries; queryData checks it for null, so it
     * may be absent at brand level.
     */
    private VehicleModel queryModel;
    private ItemSelectedListener itemSelectedListener;
    private VehicleModelsDBHelper dbHelper;
    /**
     * Looked up with Arrays.binarySearch, so it must be in sorted order.
     */
    private String[] letters;
    private LetterView layoutIndex;
    private TextView tv_show;
    private View container;
    private boolean allowUnlimited;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on the main thread before allowUnlimited is read, so this first list never has the
        // unlimited entry; it exists mainly to supply the letter sections.
        vehicleSelectorAdapter = new VehicleSelectorAdapter(queryData(), type, getActivity());
        // The fragment needs an arguments bundle set before creation; without one this call fails.
        allowUnlimited = getArguments().getBoolean("allowUnlimited", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.container = inflater.inflate(R.layout.fragment_vehicle_selector, container, false);

        ImageButton button = (ImageButton) this.container.findViewById(R.id.closeButton);
        button.setVisibility(View.GONE);

        layoutIndex = (LetterView) this.container.findViewById(R.id.vehicle_selector_layout);
        // Letters come from the first adapter only, and later reloads do not refresh the index.
        if (type == (VEHICLE_TYPE_BRAND)) {
            layoutIndex.setVisibility(View.VISIBLE);
            letters = (String[]) vehicleSelectorAdapter.getSections();
            layoutIndex.setStringArray(letters);
        }

        layoutIndex.setOnTouchLetterChangeListener(new LetterView.OnTouchLetterChangeListener() {

            @Override
            public void onTouchLetterChange(boolean isTouched, String s) {
                // tv_show is assigned below, before the view is returned, so it is set by the time
                // a touch arrives.
                tv_show.setText(s);

                if (isTouched) {
                    tv_show.setVisibility(View.VISIBLE);
                } else {
                    // Keeps the letter overlay visible for 100 ms after the finger lifts.
                    tv_show.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tv_show.setVisibility(View.GONE);
                        }
                    }, 100);
                }

                // The section's index in the letters array is mapped to its first row. For
                // example, with letters {"A","B","C"}, touching "B" gives index 1, which scrolls
                // to that section's first row. "Z" changes only the overlay.
                if (!s.equals("Z")) {
                    listView.setSelection(vehicleSelectorAdapter.getPositionForSection(Arrays.binarySearch(letters, s)));
                }
            }
        });
        tv_show = (TextView) this.container.findViewById(R.id.tv);
        tv_show.setVisibility(View.GONE);

        if (type == VEHICLE_TYPE_SERIES) {
            button.setVisibility(View.VISIBLE);
            // Here container is the parent ViewGroup, which hides the field of the same name. The
            // panel takes 75% of the parent width and is pinned right, so a 1080 px parent gives
            // 810 px.
            this.container.setLayoutParams(new FrameLayout.LayoutParams(Math.round(container.getWidth() * 0.75f), container.getHeight(), Gravity.RIGHT));

        }
        if (type == VEHICLE_TYPE_MODEL) {
            button.setVisibility(View.VISIBLE);
            // Same as the series level but narrower: 1080 px × 0.45 rounds to 486 px.
            this.container.setLayoutParams(new FrameLayout.LayoutParams(Math.round(container.getWidth() * 0.45f), container.getHeight(), Gravity.RIGHT));
        }


        listView = (StickyListHeadersListView) this.container.findViewById(R.id.stickyHeaderListView);
        listView.setAdapter(vehicleSelectorAdapter);
        listView.setOnItemClickListener(this);

        // Reloads on every view creation, so the adapter set just above is replaced once the
        // background query finishes.
        queryDataAsync();

        Drawable drawable = new DrawableAwesome.DrawableAwesomeBuilder(getActivity(), R.string.fa_angle_double_right).
                setColor(getResources().getColor(R.color.black_translucent)).build();
        button.setImageDrawable(drawable);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button is shown only at series and model level.
                hide();
            }
        });

        return this.container;
    }

    public void hide() {
        getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).hide(this).commit();
    }

    public void show() {
        getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).show(this).commit();
    }

    /**
     * Shows a progress dialog, runs queryData off the main thread, and swaps a new adapter into
     * the list when it finishes.
     */
    private void queryDataAsync() {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        new AsyncTask<Void, Void, List<VehicleModel>>() {

            @Override
            protected List<VehicleModel> doInBackground(Void... voids) {
                return queryData();
            }

            @Override
            protected void onPostExecute(List<VehicleModel> vehicleModels) {
                super.onPostExecute(vehicleModels);
                // A list that arrives after the fragment left its activity is dropped.
                if (!isAdded()) {
                    return;
                }
                // A new adapter is built for each load instead of updating the old one.
                vehicleSelectorAdapter = new VehicleSelectorAdapter(vehicleModels, type, getActivity());
                listView.setAdapter(vehicleSelectorAdapter);
                if (progressDialog != null)
                    progressDialog.dismiss();

            }
        }.execute();

    }

    /**
     * A query that runs in the background can also create dbHelper lazily there.
     */
    private List<VehicleModel> queryData() {
        if (dbHelper == null) {
            dbHelper = new VehicleModelsDBHelper(getActivity());
        }

        // Each known type replaces this list; for any other type it stays empty but can still get
        // the unlimited entry.
        List<VehicleModel> vehicleModels = new ArrayList<VehicleModel>();
        switch (type) {
            case VEHICLE_TYPE_BRAND:
                vehicleModels = dbHelper.queryBrands();
                // Hot brands go in front of the database brands, so queryBrands must return a list
                // that can be changed.
                vehicleModels.addAll(0, VehicleModel.getHotBrands());
                break;
            case VEHICLE_TYPE_SERIES:
                vehicleModels = dbHelper.querySeries(queryModel);
                break;
            case VEHICLE_TYPE_MODEL:
                vehicleModels = dbHelper.queryModels(queryModel);
                break;
            default:
                break;
        }

        // Each field copies the parent's value when it has text, else a fixed label. The entry is
        // added last at index 0, so at brand level the order is unlimited, hot brands, database
        // brands.
        if (allowUnlimited) {
            // id -200 marks the "unlimited" entry
            VehicleModel vehicleModel = new VehicleModel();
            vehicleModel.setId(VehicleModel.UNLIMITED_ID);
            if (queryModel != null && StringUtils.hasText(queryModel.getBrand()))
                vehicleModel.setBrand(queryModel.getBrand());
            else
                vehicleModel.setBrand("不限");
            if (queryModel != null && StringUtils.hasText(queryModel.getSeries()))
                vehicleModel.setSeries(queryModel.getSeries());
            else
                vehicleModel.setSeries("不限");
            if (queryModel != null && StringUtils.hasText(queryModel.getSaleName()))
                vehicleModel.setSaleName(queryModel.getSaleName());
            else
                vehicleModel.setSaleName("不限");
            vehicleModels.add(0, vehicleModel);
        }

        return vehicleModels;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (itemSelectedListener != null) {
            VehicleModel v = (VehicleModel) adapterView.getItemAtPosition(position);
            VehicleModel result;
            // At model level the full record is read from the database. Other levels pass the row
            // object as is.
            if (type == VEHICLE_TYPE_MODEL && v.getId() != VehicleModel.UNLIMITED_ID)
                result = dbHelper.queryVehicleModel(v);
            else
                result = v;
            //specified for support selector that allow unlimited, when select series or model, fill the unlimited
            if (allowUnlimited && result.getId() == VehicleModel.UNLIMITED_ID && queryModel != null) {
                result.setBrand(queryModel.getBrand());
                result.setSeries(queryModel.getSeries());
                result.setSaleName(queryModel.getSaleName());
            }
            itemSelectedListener.onItemClick(type, result);
        }
    }

    public interface ItemSelectedListener {
        void onItemClick(int type, VehicleModel vehicleModel);
    }

    public ItemSelectedListener getItemSelectedListener() {
        return itemSelectedListener;
    }

    public void setItemSelectedListener(ItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    /**
     * Reloads the list for the given condition if the fragment is added.
     *
     * @param queryModel
     */
    public void updateDataWithCondition(VehicleModel queryModel) {
        // When the fragment is not added, the condition is only stored and is used by the loads in
        // onCreate and onCreateView.
        this.queryModel = queryModel;
        if (this.isAdded())
            queryDataAsync();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public VehicleModel getQueryModel() {
        return queryModel;
    }

    public void setQueryModel(VehicleModel queryModel) {
        this.queryModel = queryModel;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dbHelper is created by the queryData call in onCreate.
        dbHelper.close();
    }
}
