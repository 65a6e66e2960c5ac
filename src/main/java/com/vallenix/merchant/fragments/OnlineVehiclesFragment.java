/*
 * Shows a paged list of the merchant's vehicles from the merchant service, filtered by the
 * "offline" and "substituted" argument flags read in onCreate. onRefresh resets to page 0 and
 * calls loadVehicles. The response replaces the adapter's rows when its page number is 0 and
 * appends them otherwise, and the footer button asks for the next page. Tapping a row opens the
 * viewer. On models where StringUtils.isChinaMobileCustomRom is true, a long press opens a context
 * menu whose items depend on the two flags; on other models a long press acts like a tap. Menu
 * actions work on selectedVehicle and open dialogs or activities whose callbacks or results reload
 * the list or the user summary.
 */
package com.vallenix.merchant.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.vallenix.merchant.DistributionManagementActivity;
import com.vallenix.merchant.DistributionNewActivity;
import com.vallenix.merchant.PromoteVehiclesActivity;
import com.vallenix.merchant.R;
import com.vallenix.merchant.VehicleEditorStep1Activity;
import com.vallenix.merchant.VehicleViewActivity;
import com.vallenix.merchant.adpaters.VehiclesAdapter;
import com.vallenix.merchant.awesome.DrawableAwesome;
import com.vallenix.merchant.config.AppConfig;
import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.dialogs.AdjustPriceDialog;
import com.vallenix.merchant.dialogs.SetToOfflineDialog;
import com.vallenix.merchant.domain.ApiListResult;
import com.vallenix.merchant.domain.ApiResult;
import com.vallenix.merchant.domain.Consts;
import com.vallenix.merchant.domain.DistributionRequest;
import com.vallenix.merchant.domain.Page;
import com.vallenix.merchant.domain.User;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OnlineVehiclesFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    /**
     * Zero-based page index sent as "page". onRefresh resets it to 0, the footer button increments
     * it, and a failed later-page load decrements it.
     */
    private int currentPage = 0;
    /**
     * Sent as "size" with every request, so each non-final page adds this many rows.
     */
    private int pageSize = AppConfig.PAGE_SIZE;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View footer;
    private View emptyView;
    private VehiclesAdapter adapter;
    private ListView listView;
    private ProgressBar loading;
    private Button loadButton;
    private ValleNixDBHelper dbHelper;
    /**
     * These two flags fix which vehicles are requested, how the adapter draws rows and which
     * context menu items are shown.
     */
    private boolean offline = false;
    private boolean substituted;
    /**
     * The vehicle every menu action works on. A tap, a long press or a context selection sets it,
     * and a successful delete clears it.
     */
    private Vehicle selectedVehicle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = new ValleNixDBHelper(getActivity());
        // getArguments() must not be null here; a missing key reads as false.
        offline = getArguments().getBoolean("offline");
        substituted = getArguments().getBoolean("substituted");
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads when the page becomes visible with no rows. Before onCreateView the adapter is
        // still null, so an early hint does nothing and onViewCreated makes the first load
        // instead.
        if (isVisibleToUser && adapter != null && adapter.isEmpty()) {
            onRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Vehicle vehicle = (Vehicle) adapterView.getItemAtPosition(position);
        selectedVehicle = vehicle;
        startViewer(vehicle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        swipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_online_vehicles, container, false);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorScheme(R.color.vallenix_light_yellow, R.color.vallenix_light_red,
                R.color.vallenix_light_green, R.color.vallenix_light_blue);
        // Pull-to-refresh stays off until the scroll listener sees the first child at the top of
        // the list.
        swipeRefreshLayout.setEnabled(false);
        listView = (ListView) swipeRefreshLayout.findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        // Starts with no rows and is filled by loadVehicles. The third argument is the inverse of
        // substituted.
        adapter = new VehiclesAdapter(new ArrayList<Vehicle>(), getActivity(), !substituted, offline);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A first child whose top is 0 or more is not cut off. A list with no children
                // counts as 0, so pull-to-refresh stays available when it is empty.
                int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ? 0
                        : listView.getChildAt(0).getTop();

                if (topRowVerticalPosition >= 0) {
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

                selectedVehicle = (Vehicle) adapterView.getItemAtPosition(position);
                // Single-choice mode together with setItemChecked highlights the long-pressed row.
                // The adapter is redrawn before the row is checked.
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                adapter.refresh();
                listView.setItemChecked(position, true);
                boolean handled = false;
                // On those models the method returns false, so the long press falls through to the
                // context menu registered in onCreateView. Elsewhere it opens the viewer like a
                // tap and consumes the event.
                if (!StringUtils.isChinaMobileCustomRom(android.os.Build.MODEL)) {
                    onItemClick(adapterView, view, position, id);
                    handled = true;
                }
                return handled;
            }
        });

        // The footer holds the loading spinner and the load-more button, which loadVehicles
        // enables or disables after each response.
        footer = inflater.inflate(R.layout.list_footer, null, false);
        loading = (ProgressBar) footer.findViewById(R.id.loading);
        loadButton = (Button) footer.findViewById(R.id.load_btn);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page is advanced before the request and goes back if it fails. The
                // response's own page number decides whether rows are appended.
                currentPage++;
                loadVehicles();
            }
        });
        emptyView = swipeRefreshLayout.findViewById(R.id.list_empty_view);
        listView.setEmptyView(emptyView);

        // The footer is added before setAdapter, which older platform versions require.
        listView.addFooterView(footer);
        listView.setAdapter(adapter);

        // The context menu is registered only on the same models for which the long-press listener
        // returns false.
        if (StringUtils.isChinaMobileCustomRom(android.os.Build.MODEL)) {
            registerForContextMenu(listView);
        }

        return swipeRefreshLayout;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is inflated afresh each time, so icons and visibility are set on every open.
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.vehicle_list_context_menu, menu);
        setupContextMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Context item selections go to fragments in turn until one returns true. Only the visible
        // page acts, and hidden instances return false so the event passes on.
        if (getUserVisibleHint()) {
            selectedVehicle = (Vehicle) adapter.getItem(info.position);
            handled = handleMenuSelection(item.getItemId());
        }
        return handled;
    }

    /**
     * Upload, send and edit are always hidden. The rest follow the flags: with substituted=false
     * and offline=false, distribution management and set offline are shown. With substituted=true
     * and offline=false, adjust price and stop substitute are shown. Distribution management is
     * only ever set visible, so in the other cases it keeps the visibility given in the menu
     * resource.
     */
    private void setupContextMenu(Menu menu) {
        DrawableAwesome uploadIcon = new DrawableAwesome.DrawableAwesomeBuilder(getActivity(),
                R.string.fa_cloud_upload).build();
        DrawableAwesome editIcon = new DrawableAwesome.DrawableAwesomeBuilder(getActivity(),
                R.string.fa_pencil_square_o).build();
        DrawableAwesome deleteIcon = new DrawableAwesome.DrawableAwesomeBuilder(getActivity(),
                R.string.fa_trash_o).build();
        DrawableAwesome sendIcon = new DrawableAwesome.DrawableAwesomeBuilder(getActivity(),
                R.string.fa_paper_plane).build();
        DrawableAwesome offlineIcon = new DrawableAwesome.DrawableAwesomeBuilder(getActivity(),
                R.string.fa_arrow_down).build();
        DrawableAwesome onlineIcon = new DrawableAwesome.DrawableAwesomeBuilder(getActivity(),
                R.string.fa_arrow_up).build();
        MenuItem edit = menu.findItem(R.id.edit_vehicle).setIcon(editIcon);
        MenuItem deleteMenuItem = menu.findItem(R.id.delete_vehicle).setIcon(deleteIcon);
        MenuItem upload = menu.findItem(R.id.upload_vehicle).setIcon(uploadIcon);
        MenuItem send = menu.findItem(R.id.distribute_vehicle).setIcon(sendIcon);
        MenuItem offlineMenuItem = menu.findItem(R.id.set_offline).setIcon(offlineIcon);
        MenuItem onlineMenuItem = menu.findItem(R.id.set_online).setIcon(onlineIcon);
        final MenuItem startSubstitute = menu.findItem(R.id.start_substitute).setIcon(onlineIcon);
        final MenuItem stopSubstitute = menu.findItem(R.id.stop_substitute).setIcon(onlineIcon);
        final MenuItem adjustPrice = menu.findItem(R.id.adjust_price).setIcon(onlineIcon);
        final MenuItem distributionManagement = menu.findItem(R.id.distribute_management).setIcon(onlineIcon);

        upload.setVisible(false);
        send.setVisible(false);
        edit.setVisible(false);

        if (substituted) {
            onlineMenuItem.setVisible(false);
            offlineMenuItem.setVisible(false);
            if (offline) {
                deleteMenuItem.setVisible(false);
                startSubstitute.setVisible(false);
                stopSubstitute.setVisible(false);
                adjustPrice.setVisible(false);
            } else {
                adjustPrice.setVisible(true);
                deleteMenuItem.setVisible(false);
                startSubstitute.setVisible(false);
                stopSubstitute.setVisible(true);
            }
        } else {
            startSubstitute.setVisible(false);
            stopSubstitute.setVisible(false);
            if (offline) {
                onlineMenuItem.setVisible(false);
                offlineMenuItem.setVisible(false);
                deleteMenuItem.setVisible(false);
                adjustPrice.setVisible(false);
            } else {
                distributionManagement.setVisible(true);
                send.setVisible(false);
                adjustPrice.setVisible(false);
                onlineMenuItem.setVisible(false);
                offlineMenuItem.setVisible(true);
                deleteMenuItem.setVisible(false);
            }
        }
    }

    private boolean handleMenuSelection(int menuItemId) {
        // Returns true for every listed id, including set_online, which does nothing, and false
        // for any other id. With no selected vehicle it returns true without acting.
        boolean handled = true;
        Vehicle v = selectedVehicle;
        if (v != null) {
            switch (menuItemId) {
                // Both ids open the same dialog with isOffline true. The dialog also receives the
                // substituted flag, which is how it tells the two apart.
                case R.id.set_offline:
                case R.id.stop_substitute:
                    MobclickAgent.onEvent(getActivity(), "OfflineSubstitute");
                    MobclickAgent.onEvent(getActivity(), getString(R.string.Event_SetVehicleOffline));
                    openSetToOfflineDialog(v, true);
                    break;
                case R.id.edit_vehicle:
                    MobclickAgent.onEvent(getActivity(), getString(R.string.Event_UpdateVehicle));
                    // Marks the vehicle in memory as a draft and stores a copy in the local
                    // database. The editor is started with only the new row id.
                    v.getStatus().setDraft(true);
                    final long rowId = dbHelper.insertVehicle(v);
                    startEditor(rowId);
                    break;
                case R.id.delete_vehicle:
                    MobclickAgent.onEvent(getActivity(), getString(R.string.Event_DeleteVehicle));
                    confirmDeleteVehicle(v.getId());
                    break;
                case R.id.distribute_vehicle:
                    MobclickAgent.onEvent(getActivity(), getString(R.string.Event_SendVehicle));
                    showDistributeDialogForSend(v.getId());
                    break;
                case R.id.distribute_management:
                    startDistributionManagement(v);
                    break;
                case R.id.set_online:
                    break;
                case R.id.adjust_price:
                    MobclickAgent.onEvent(getActivity(), "UpdatePrice");
                    openAdjustPriceDialog(v);
                    break;
                default:
                    handled = false;
            }
        }
        return handled;
    }

    private void openAdjustPriceDialog(final Vehicle vehicle) {
        AdjustPriceDialog dialog = new AdjustPriceDialog();
        // Once the dialog reports a change, the list reloads from page 0.
        AdjustPriceDialog.OnChoiceMadeListener listener = new AdjustPriceDialog.OnChoiceMadeListener() {
            @Override
            public void onDone(Vehicle vehicle) {
                onRefresh();
            }
        };
        Bundle args = new Bundle();
        args.putSerializable("vehicle", vehicle);
        args.putSerializable("listener", listener);
        dialog.setArguments(args);
        dialog.show(getActivity().getSupportFragmentManager(), "adjustPriceDialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the distribution picker is handled here. Every other
        // result, including cancellations and returns from the viewer, editor and distribution
        // management, triggers a reload.
        if (requestCode == Consts.DISTRIBUTION_DIALOG_FOR_SEND && resultCode == Activity.RESULT_OK) {
            String vehicleId = data.getStringExtra("vehicleId");
            ArrayList<CharSequence> resultIds = data.getCharSequenceArrayListExtra("shareAccounts");
            List<String> ids = new ArrayList<String>();
            // The picker returns char sequences; the request needs plain strings.
            for (CharSequence s : resultIds) {
                ids.add(s.toString());
            }
            distributeVehicle(vehicleId, ids);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            onRefresh();
        }
    }

    private void distributeVehicle(String vehicleId, List<String> ids) {
        // A modal progress dialog covers the request and is dismissed in both callbacks.
        final ProgressDialog dialog = new ProgressDialog(getContext(), 0);
        dialog.setMessage(getString(R.string.sending));
        dialog.show();
        DistributionRequest request = new DistributionRequest();
        request.setVehicleId(vehicleId);
        request.setAccountIdList(ids);
        getMerchantService().distributeVehicle(request, new Callback<ApiListResult>() {
            @Override
            public void success(ApiListResult apiResult, Response response) {
                dialog.dismiss();
                Toast.makeText(getContext(), getString(R.string.distribution_job_submitted), Toast.LENGTH_LONG).show();
                // Reloads from page 0 so the rows show the state after the distribution job.
                onRefresh();
            }

            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();
                Guard.handleError(getContext(), error);
            }
        });
    }

    private void startDistributionManagement(Vehicle vehicle) {
        Intent intent = new Intent(getContext(), DistributionManagementActivity.class);
        intent.putExtra("vehicleId", vehicle.getId());
        intent.putExtra("vehicle", vehicle);
        intent.putExtra("offline", offline);
        // Request code 101 is not matched in onActivityResult, so its return falls into the reload
        // branch.
        startActivityForResult(intent, 101);
    }

    /**
     * Stores the fetched user summary and asks the host to rebuild its pager. The host activity
     * must be a PromoteVehiclesActivity for the cast to succeed.
     */
    private void loadUserInfo(boolean blocking) {
        Map<String, String> parameters = new HashMap<String, String>();
        // The stored user id is the only query parameter.
        parameters.put("id", PreferencesUtils.getUserId(getContext()));
        getMerchantService().getUserSummary(parameters, new Callback<User>() {
            @Override
            public void success(User result, Response response) {
                PreferencesUtils.writeUser(getActivity(), result);
                ((PromoteVehiclesActivity) getActivity()).initPager();
            }

            @Override
            public void failure(RetrofitError error) {
                Guard.handleError(getActivity(), error);
            }
        });
    }

    private void openSetToOfflineDialog(final Vehicle vehicle, final boolean isOffline) {
        SetToOfflineDialog dialog = new SetToOfflineDialog();
        // Instead of reloading this list, this reloads the user summary, whose success handler
        // rebuilds the host's pager.
        SetToOfflineDialog.OnChoiceMadeListener listener = new SetToOfflineDialog.OnChoiceMadeListener() {
            @Override
            public void onDone(Vehicle vehicle) {
                loadUserInfo(true);
            }
        };
        Bundle args = new Bundle();
        args.putSerializable("vehicle", vehicle);
        args.putSerializable("listener", listener);
        args.putBoolean("isOffline", isOffline);
        args.putBoolean("substitute", substituted);
        dialog.setArguments(args);
        dialog.show(getActivity().getSupportFragmentManager(), "setToOfflineDialog");
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First load, once the list, footer and swipe layout exist for loadVehicles to update.
        onRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database helper created in onCreate.
        dbHelper.close();
    }


    @Override
    public void onRefresh() {
        // Page 0 makes the response replace the rows instead of appending to them.
        currentPage = 0;
        loadVehicles();
    }

    private void startViewer(final Vehicle vehicle) {
        if (vehicle != null) {
            Intent i = new Intent(this.getActivity(), VehicleViewActivity.class);
            // The vehicle is handed to the viewer through a static setter, not through the intent.
            VehicleViewActivity.setVehicle(vehicle);
            startActivityForResult(i, Consts.VEHICLE_VIEWER);
            getActivity().overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
        }
    }

    private void startEditor(long rowId) {
        Intent i = new Intent(getActivity(), VehicleEditorStep1Activity.class);
        i.putExtra("rowId", rowId);
        startActivityForResult(i, Consts.EDIT_VEHICLE);
        getActivity().overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
    }

    private void showDistributeDialogForSend(String vehicleId) {
        Intent intent = new Intent(getActivity(), DistributionNewActivity.class);
        intent.putExtra("vehicleId", vehicleId);
        startActivityForResult(intent, Consts.DISTRIBUTION_DIALOG_FOR_SEND);
        getActivity().overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
    }

    private void confirmDeleteVehicle(final String id) {
        AlertDialog dialog = new AlertDialog.Builder(
                getActivity())
                .setNegativeButton(R.string.action_cancel,
                        new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog; only OK sends the delete request.
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        })
                .setPositiveButton(R.string.action_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                deleteVehicle(id);
                            }
                        }).setTitle(R.string.msg_dialog_noctice)
                .setMessage(R.string.msg_confirm_vehicle_delete)
                .create();
        dialog.show();
    }

    private void deleteVehicle(final String id) {
        final ProgressDialog dialog = new ProgressDialog(getActivity(), 0);
        dialog.setMessage(getString(R.string.loading_delete));
        dialog.show();
        Map<String, String> vehicleOnlyWithId = new HashMap<String, String>();
        vehicleOnlyWithId.put("id", id);
        // The server identifies the vehicle by id alone. On success only that row is removed from
        // the adapter; the list is not reloaded.
        getMerchantService().deleteVehicle(vehicleOnlyWithId, new Callback<ApiResult>() {
            @Override
            public void success(ApiResult apiResult, Response response) {
                dialog.dismiss();
                selectedVehicle = null;
                adapter.remove(id);
            }

            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();
                Guard.handleError(getActivity(), error);
            }
        });
    }

    private void loadVehicles() {
        Map<String, String> opts = new HashMap<String, String>();
        // The query uses the current page, the page size and both flags as "true"/"false" strings.
        opts.put("page", "" + currentPage);
        opts.put("size", "" + pageSize);
        if (offline) {
            opts.put("offline", "true");
        } else {
            opts.put("offline", "false");
        }
        if (substituted) {
            opts.put("substituted", "true");
        } else {
            opts.put("substituted", "false");
        }
        // The spinner stays on until one of the callbacks turns it off.
        swipeRefreshLayout.setRefreshing(true);
        getMerchantService().findVehicles(opts, new Callback<Page<Vehicle>>() {
            @Override
            public void success(Page<Vehicle> page, Response response) {
                loading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                // Clears the long-press highlight, since the rows under the checked position are
                // about to change.
                listView.clearChoices();
                if (page.getPage() == 0) {
                    adapter.refresh(page.getItems());
                } else {
                    adapter.append(page.getItems());
                }
                try {
                    int count = adapter.getCount();
                    // Compares the adapter's row count with the page's count. For example, with a
                    // count of 45 and a size of 20, the adapter holds 40 after pages 0 and 1, so
                    // the button stays enabled; after page 2 it holds 45, and the button is
                    // disabled and shows "no more".
                    if (count < page.getCount()) {
                        loadButton.setEnabled(true);
                        loadButton.setText(R.string.load_more);
                    } else {
                        loadButton.setEnabled(false);
                        loadButton.setText(R.string.no_more);
                    }
                } catch (Exception e) {
                    // Any exception from the footer update is reported to analytics rather than
                    // thrown out of the callback.
                    MobclickAgent.reportError(getContext(), e);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                loading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                // A failed "load more" is asked for again on the next tap.
                if (currentPage > 0) {
                    currentPage--;
                }
                Guard.handleError(getActivity(), error);
            }
        });
    }
}
