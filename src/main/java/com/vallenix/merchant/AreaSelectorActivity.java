/*
 * Lets the user pick a province, then optionally a city and a district, and returns the picks to
 * the caller as result extras. onCreate clamps the level count and builds three SelectorFragment
 * columns, then loads only the provinces. Each click in onItemClick records the pick and either
 * finishes through back() or asks loadAreas for the children of that pick. loadAreas turns the
 * response into SelectorItems on a background thread, and showTarget adds, shows or hides the
 * columns as needed before filling one. If a level comes back with no areas, the current selection
 * is treated as final.
 */
package com.vallenix.merchant;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import com.vallenix.merchant.domain.ui.SelectorItem;
import com.vallenix.merchant.fragments.SelectorFragment;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AreaSelectorActivity extends BaseActivity implements
        SelectorFragment.ItemSelectedListener, Serializable {

    /**
     * How many levels the user walks through before the result is returned. It is read from the
     * "levels" extra and clamped to 1..3 in onCreate.
     */
    private int levels = 3;
    /**
     * When true, loadAreas puts an extra item with an empty value at the top of every list. The
     * value comes from the "allowUnlimited" extra.
     */
    private boolean allowUnlimited = false;
    /**
     * The picks made so far, read by back(). A pick at one level clears every deeper pick.
     */
    private SelectorItem levelOneItem, levelTwoItem, levelThreeItem;
    /**
     * The three columns are created once in onCreate and reused for every load. showTarget tells
     * them apart by reference.
     */
    private SelectorFragment levelOne, levelTwo, levelThree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_selector);

        levels = getIntent().getIntExtra("levels", 3);
        allowUnlimited = getIntent().getBooleanExtra("allowUnlimited", false);

        // Example: an extra of 5 becomes 3, and 0 or a negative value becomes 1, so onItemClick
        // only ever sees 1, 2 or 3 here.
        if (levels > 3) {
            levels = 3;
        }
        if (levels < 1) {
            levels = 1;
        }

        levelOne = new SelectorFragment();
        Bundle arguments1 = new Bundle();
        arguments1.putInt("level", 0);
        // Each fragment gets this activity as its "listener" argument, which is why the activity
        // is Serializable. The "level" int is passed back to onItemClick to say which column was
        // clicked.
        arguments1.putSerializable("listener", this);
        levelOne.setArguments(arguments1);
        getFragmentManager().beginTransaction()
                .add(R.id.content_frame, levelOne, "levelOne").commit();

        // levels two and three are added lazily in showTarget
        levelTwo = new SelectorFragment();
        Bundle arguments2 = new Bundle();
        arguments2.putInt("level", 1);
        arguments2.putSerializable("listener", this);
        levelTwo.setArguments(arguments2);

        levelThree = new SelectorFragment();
        Bundle arguments3 = new Bundle();
        arguments3.putInt("level", 2);
        arguments3.putSerializable("listener", this);
        levelThree.setArguments(arguments3);

        getActionBar().setTitle(getString(R.string.title_select_area));

        // Only provinces are fetched at start. Cities and districts are requested from onItemClick
        // as the user picks.
        loadLevelOne();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home cancels with a slide animation and is marked handled, so the base class's own home
        // handling is skipped. Other items go to super.
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                overridePendingTransition(R.anim.slide_in_top,
                        R.anim.slide_out_bottom);
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void loadLevelOne() {
        this.loadAreas("province", null, levelOne);
    }

    private void loadLevelTwo(SelectorItem item) {
        // The value of the chosen item is sent as parentCode for the child request.
        this.loadAreas("city", item.getValue(), levelTwo);
    }

    private void loadLevelThree(SelectorItem item) {
        this.loadAreas("district", item.getValue(), levelThree);
    }

    /**
     * Shows a progress dialog and requests areas of areaType under parentCode. It then either
     * finishes through back() when the list is empty, or converts the list and hands it to target
     * via showTarget. The dialog is dismissed on every path: empty result, after showTarget, or
     * failure.
     */
    private void loadAreas(String areaType, String parentCode,
                           final SelectorFragment target) {

        final ProgressDialog dialog = new ProgressDialog(this, 0);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();

        final AreaSelectorActivity activity = this;

        Map<String, String> params = new HashMap<String, String>();
        params.put("areaType", areaType);
        // parentCode is added only when it has text, so the province request, whose parentCode is
        // null, carries just areaType.
        if (StringUtils.hasText(parentCode)) {
            params.put("parentCode", parentCode);
        }

        getMerchantService().findAreas(params,
                new Callback<List<Map<String, String>>>() {
                    @Override
                    public void success(List<Map<String, String>> areas,
                                        Response response) {
                        // no sub-areas: the current selection is final
                        if (areas.size() == 0) {
                            dialog.dismiss();
                            back();
                        } else {
                            // The conversion runs off the main thread. target and dialog ride
                            // along in the params array and come back in outputs, so onPostExecute
                            // can fill the right column and close the right dialog on the main
                            // thread.
                            new AsyncTask<Object, Object, Object[]>() {
                                @Override
                                protected Object[] doInBackground(
                                        Object[] params) {
                                    List<Map<String, String>> areas =
                                            (List<Map<String, String>>) params[0];

                                    List<SelectorItem> items =
                                            new ArrayList<SelectorItem>();
                                    for (Map<String, String> area : areas) {
                                        // Each area map supplies "name" as the label, "code" as
                                        // the value and "areaType" as the last field. The third
                                        // field is always empty.
                                        items.add(SelectorItem.create(
                                                area.get("name"),
                                                area.get("code"), "",
                                                area.get("areaType")));
                                    }
                                    // Example: a response with two cities and allowUnlimited set
                                    // gives three items, and the empty-valued one is at index 0.
                                    if (allowUnlimited) {
                                        SelectorItem unlimited = SelectorItem
                                                .create("不限", "", "", "");
                                        items.add(0, unlimited);
                                    }

                                    return new Object[]{items, params[1],
                                            params[2]};
                                }

                                @Override
                                protected void onPostExecute(Object[] outputs) {
                                    super.onPostExecute(outputs);

                                    SelectorFragment target =
                                            (SelectorFragment) outputs[1];
                                    List<SelectorItem> items =
                                            (List<SelectorItem>) outputs[0];
                                    // The list is filled before the dialog closes, so the dialog
                                    // stays up until the column has its items.
                                    showTarget(target, items);

                                    ProgressDialog dialog =
                                            (ProgressDialog) outputs[2];
                                    dialog.dismiss();
                                }
                            }.execute(areas, target, dialog);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        dialog.dismiss();
                        // On failure the target column is not touched, so it keeps whatever list
                        // it had before.
                        Guard.handleError(activity, error);
                    }
                });
    }

    /**
     * Each branch compares target by reference with one of the three fields, so only the branch
     * for the requested column runs.
     */
    private void showTarget(SelectorFragment target, List<SelectorItem> items) {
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
            // Refilling the city column after a new province is picked hides the district column
            // unless it is already added and hidden. This keeps an old city's districts out of
            // view.
            if (!levelThree.isAdded() || !levelThree.isHidden()) {
                getFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                        .hide(levelThree).commit();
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
            // A district column that a previous province change hid is shown again before it is
            // filled.
            if (levelThree.isHidden()) {
                getFragmentManager().beginTransaction().show(levelThree)
                        .commit();
            }
            levelThree.setItems(items);
        }
    }

    @Override
    public void onItemClick(int level, SelectorItem item) {
        // A province click clears city and district, so a new province never carries over an old
        // city.
        if (level == 0) {
            this.levelOneItem = item;
            this.levelTwoItem = null;
            this.levelThreeItem = null;

            if (levels == 1) {
                back();
            } else {
                loadLevelTwo(item);
            }
        }

        if (level == 1) {
            // The district list is asked for only when there is a third level.
            if (levels > 2) {
                loadLevelThree(item);
            }

            // This assignment runs within the same click, before the district response is
            // delivered. That way back() sees this city if that response turns out empty.
            this.levelTwoItem = item;
            this.levelThreeItem = null;

            // With two levels the city ends the choice, and no district request was made because
            // levels > 2 is false.
            if (levels == 2) {
                back();
            }
        }

        if (level == 2) {
            this.levelThreeItem = item;

            back();
        }
    }

    /**
     * Builds the result. The province extras are always set, and the city and district extras only
     * when those picks are non-null. Example: with levels == 2 and a province and city picked,
     * four extras are returned and none for the district.
     */
    private void back() {
        Intent data = new Intent();
        data.putExtra("provinceName", levelOneItem.getLabel());
        data.putExtra("provinceCode", levelOneItem.getValue());
        if (levelTwoItem != null) {
            data.putExtra("cityName", levelTwoItem.getLabel());
            data.putExtra("cityCode", levelTwoItem.getValue());
        }
        if (levelThreeItem != null) {
            data.putExtra("districtName", levelThreeItem.getLabel());
            data.putExtra("districtCode", levelThreeItem.getValue());
        }
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

}
