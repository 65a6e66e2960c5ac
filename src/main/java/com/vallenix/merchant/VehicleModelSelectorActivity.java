/*
 * Lets the user drill down from brand to series to model in three stacked
 * VehicleModelSelectorFragment levels and returns the choice as Intent extras. The brand level is
 * added in onCreate. Each fragment reports clicks to onItemClick with its level type, which
 * creates or reshows the next level and narrows it by the clicked item; a new brand pick also
 * hides the model level. A model click ends with RESULT_OK. With the allowUnlimited extra, the
 * latest brand or series pick is kept in currentData, so a done button or an unlimited item can
 * return it early.
 */
package com.vallenix.merchant;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.ViewDragHelper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.vallenix.merchant.domain.VehicleModel;
import com.vallenix.merchant.fragments.VehicleModelSelectorFragment;

public class VehicleModelSelectorActivity extends BaseActivity
        implements
        VehicleModelSelectorFragment.ItemSelectedListener {
    /**
     * Created the first time a brand is picked and reused for later brands.
     */
    private VehicleModelSelectorFragment seriesFragment;
    /**
     * Created the first time a series is picked, and hidden again whenever a new brand is chosen.
     */
    private VehicleModelSelectorFragment modelFragment;
    /**
     * Extras for the latest click (label, brand, sale name and series, with an empty levelId),
     * returned by the done button or by an unlimited item.
     */
    private Intent currentData;
    /**
     * Read from the "allowUnlimited" extra and passed to every level's arguments. When set, it
     * shows the done button and lets an item with id UNLIMITED_ID end the selection early.
     */
    private boolean allowUnlimited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vehicle_selector);
        allowUnlimited = getIntent().getBooleanExtra("allowUnlimited", false);

        VehicleModelSelectorFragment brandsFragment = new VehicleModelSelectorFragment();
        brandsFragment.setType(VehicleModelSelectorFragment.VEHICLE_TYPE_BRAND);

        Bundle args = new Bundle();
        args.putBoolean("allowUnlimited", allowUnlimited);
        brandsFragment.setArguments(args);

        brandsFragment.setItemSelectedListener(this);
        // The brand level is the base; deeper levels are added on top of it in the same container.
        getFragmentManager()
                .beginTransaction()
                .add(R.id.content_frame, brandsFragment, "brandSelector")
                .commit();

        if (allowUnlimited) {
            Button doneButton = (Button) findViewById(R.id.action_done);
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Before any pick, done just finishes without setting a result, which Android
                    // reports as RESULT_CANCELED.
                    if (currentData != null) {
                        setResult(Activity.RESULT_OK, currentData);
                        finish();

                        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                    } else {
                        finish();
                    }
                }
            });
        }

        getActionBar().setTitle(getString(R.string.select_vehicle_model));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED);
                finish();
                overridePendingTransition(R.anim.slide_in_top,
                        R.anim.slide_out_bottom);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onItemClick(int type, VehicleModel value) {
        // Runs before any field is copied, so every extra below is read after the labels are
        // cleaned.
        value.cleanUnlimitedLabels();

        currentData = new Intent();
        currentData.putExtra("levelId", "");
        currentData.putExtra("label", value.getDesc());
        currentData.putExtra("brand", value.getBrand());
        currentData.putExtra("saleName", value.getSaleName());
        currentData.putExtra("series", value.getSeries());

        // 新增车型不限
        if (allowUnlimited && value.getId() == VehicleModel.UNLIMITED_ID) {
            setResult(Activity.RESULT_OK, currentData);
            finish();
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        } else {
            if (type == VehicleModelSelectorFragment.VEHICLE_TYPE_BRAND) {
                if (seriesFragment == null) {
                    seriesFragment = new VehicleModelSelectorFragment();
                    seriesFragment.setType(VehicleModelSelectorFragment.VEHICLE_TYPE_SERIES);
                    // Only the first brand is set as the query model; later brands reach this
                    // fragment through updateDataWithCondition.
                    seriesFragment.setQueryModel(value);

                    Bundle args = new Bundle();
                    args.putBoolean("allowUnlimited", allowUnlimited);
                    seriesFragment.setArguments(args);

                    seriesFragment.setItemSelectedListener(this);
                    getFragmentManager()
                            .beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .add(R.id.content_frame, seriesFragment, "seriesSelector")
                            .commit();
                }

                if (!seriesFragment.isVisible()) {
                    seriesFragment.show();
                }

                // Called on every brand pick, including the one that just created the fragment.
                seriesFragment.updateDataWithCondition(value);


                // 隐藏车型不限
                if (modelFragment != null) {
                    if (modelFragment.isVisible()) {
                        modelFragment.hide();
                    }
                }
            }

            if (type == VehicleModelSelectorFragment.VEHICLE_TYPE_SERIES) {
                if (modelFragment == null) {
                    modelFragment = new VehicleModelSelectorFragment();
                    modelFragment.setQueryModel(value);
                    modelFragment.setType(VehicleModelSelectorFragment.VEHICLE_TYPE_MODEL);
                    modelFragment.setItemSelectedListener(this);

                    Bundle args = new Bundle();
                    args.putBoolean("allowUnlimited", allowUnlimited);
                    modelFragment.setArguments(args);

                    getFragmentManager()
                            .beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .add(R.id.content_frame, modelFragment, "modelSelector")
                            .commit();
                } else {
                    // On first creation the query model alone narrows the list;
                    // updateDataWithCondition is called only once the fragment exists.
                    if (!modelFragment.isVisible()) {
                        modelFragment.show();
                    }

                    modelFragment.updateDataWithCondition(value);
                }


            }

            // Only the model level adds levelId and yearGroup, and it builds a fresh Intent
            // instead of returning currentData.
            if (type == VehicleModelSelectorFragment.VEHICLE_TYPE_MODEL) {
                Intent data = new Intent();
                data.putExtra("levelId", value.getLevelId());
                data.putExtra("label", value.getDesc());
                data.putExtra("brand", value.getBrand());
                data.putExtra("yearGroup", value.getYearGroup());
                data.putExtra("saleName", value.getSaleName());
                data.putExtra("series", value.getSeries());
                setResult(Activity.RESULT_OK, data);
                finish();
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            }
        }
    }

    /**
     * Refuses to capture any view, so a ViewDragHelper built with it never starts a drag.
     */
    private class DragHelperCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return false;
        }
    }
}
