/*
 * Lists the user's favourite vehicles in pages of 20 and lets the user open one or remove one.
 * onResume resets currentPage to 0 and calls loadFavourites, and the footer button advances
 * currentPage and calls it again. Each response replaces or extends the adapter, and the button
 * state is then set from the server's total count. A long press opens the context menu, whose
 * remove item calls deleteFavourite and then reloads from page 0.
 */
package com.vallenix.merchant;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.vallenix.merchant.adpaters.FavouritesAdapter;
import com.vallenix.merchant.domain.FavouriteVehicle;
import com.vallenix.merchant.domain.Page;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.http.MerchantService;
import com.vallenix.merchant.utils.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The user's favourite market vehicles, 20 a page with a "load more" footer. A tap opens the
 * vehicle page as KancheVehiclesActivity does; a long press offers removing the favourite. The list
 * reloads from the first page on every resume, so a favourite removed on the vehicle page is gone
 * on return.
 */
public class KancheFavouritesActivity extends BaseActivity {
    private ListView listView;
    private FavouritesAdapter adapter;
    private Button loadButton;
    /**
     * Zero-based page sent as the "page" parameter; onResume, the footer button and removal all
     * reset or advance it before loading.
     */
    private int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kanche_favourites);
        setTitle(R.string.title_favourites);

        listView = (ListView) findViewById(R.id.favourites_list_view);
        listView.setEmptyView(findViewById(R.id.favourites_empty_txt));

        // The footer is added as not selectable, so taps on it never reach the item click
        // listener; its button stays hidden until a response gives the count.
        View footer = getLayoutInflater().inflate(R.layout.list_footer, null, false);
        loadButton = (Button) footer.findViewById(R.id.load_btn);
        loadButton.setVisibility(View.GONE);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advanced before loading, so the request asks for the next page.
                currentPage++;
                loadFavourites();
            }
        });
        listView.addFooterView(footer, null, false);

        adapter = new FavouritesAdapter(new ArrayList<FavouriteVehicle>(), this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FavouriteVehicle favourite = (FavouriteVehicle) parent.getItemAtPosition(position);
                startViewer(favourite.getVehicle());
            }
        });
        registerForContextMenu(listView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on every resume, including the first, so the list always starts from page 0 with
        // what the server holds now.
        currentPage = 0;
        loadFavourites();
    }

    private void startViewer(Vehicle vehicle) {
        if (vehicle != null) {
            // Opens the vehicle page at the app's URL for this id and passes the vehicle itself,
            // which that page needs for its favourite action.
            Intent intent = new Intent(getContext(), KancheVehicleWebViewActivity.class);
            intent.putExtra("url", MerchantService.CurrentAppConfig.getVehicleUrl(vehicle.getId()));
            intent.putExtra("title", "车辆详情");
            intent.putExtra("vehicle", vehicle);
            startActivity(intent);
            overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
        }
    }

    private void loadFavourites() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", "" + currentPage);
        params.put("size", "20");
        getMerchantService().retrieveFavourites(params, new Callback<Page<FavouriteVehicle>>() {
            @Override
            public void success(Page<FavouriteVehicle> page, Response response) {
                // Page 0 replaces the list, later pages append.
                if (page.getPage() == 0) {
                    adapter.refresh(page.getItems());
                } else {
                    adapter.append(page.getItems());
                }
                // Compares the rows shown with the server's total; 20 shown of 45 keeps "load
                // more" enabled, while 45 of 45 shows a disabled "no more".
                if (adapter.getCount() < page.getCount()) {
                    loadButton.setVisibility(View.VISIBLE);
                    loadButton.setEnabled(true);
                    loadButton.setText(R.string.load_more);
                } else {
                    // With no favourites at all the footer button hides, leaving only the empty
                    // view.
                    loadButton.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
                    loadButton.setEnabled(false);
                    loadButton.setText(R.string.no_more);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Guard.handleError(getContext(), error);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.favourites_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_remove_favourite) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Read through the list view so the position matches its own numbering; the instanceof
            // check ignores anything that is not a favourite.
            Object selected = listView.getItemAtPosition(menuInfo.position);
            if (selected instanceof FavouriteVehicle) {
                removeFavourite((FavouriteVehicle) selected);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void removeFavourite(FavouriteVehicle favourite) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.deleting));
        dialog.show();
        Map<String, String> params = new HashMap<String, String>();
        // The server removes the favourite by vehicle id.
        params.put("vehicleId", favourite.getVehicle().getId());
        getMerchantService().deleteFavourite(params, new Callback<Map<String, String>>() {
            @Override
            public void success(Map<String, String> result, Response response) {
                dialog.dismiss();
                Guard.showMessage(getContext(), R.string.favourite_removed);
                // Reloads from page 0 after removal so the list matches the server.
                currentPage = 0;
                loadFavourites();
            }

            @Override
            public void failure(RetrofitError error) {
                // The dialog is dismissed on both outcomes.
                dialog.dismiss();
                Guard.handleError(getContext(), error);
            }
        });
    }
}
