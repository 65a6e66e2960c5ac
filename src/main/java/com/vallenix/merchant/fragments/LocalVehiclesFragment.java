/*
 * Shows the vehicles saved in the local database and lets the user view, edit, delete, upload,
 * distribute or hand them over for substitution. Rows are chosen by tap, by long press or through
 * a context menu, and each choice reloads the full record from the database by row id before
 * acting on it. An upload is queued as a VehicleUploadTask on a queue held by the application, and
 * its progress, success and failure come back through the Otto bus to the @Subscribe methods.
 * Those methods run only between onResume and onPause, when the fragment is registered. The list
 * is reloaded from the database after returning from another activity, after a delete or
 * successful upload, and on pull to refresh.
 */
package com.vallenix.merchant.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.vallenix.merchant.DistributionNewActivity;
import com.vallenix.merchant.MerchantApplication;
import com.vallenix.merchant.R;
import com.vallenix.merchant.SubstituteIntroActivity;
import com.vallenix.merchant.VehicleEditorStep1Activity;
import com.vallenix.merchant.VehicleViewActivity;
import com.vallenix.merchant.adpaters.VehiclesAdapter;
import com.vallenix.merchant.awesome.DrawableAwesome;
import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.domain.Consts;
import com.vallenix.merchant.domain.Photo;
import com.vallenix.merchant.domain.User;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.drawables.ProgressBackgroundDrawable;
import com.vallenix.merchant.tasks.VehicleUploadFailureEvent;
import com.vallenix.merchant.tasks.VehicleUploadPhase;
import com.vallenix.merchant.tasks.VehicleUploadProgressEvent;
import com.vallenix.merchant.tasks.VehicleUploadQueueSizeEvent;
import com.vallenix.merchant.tasks.VehicleUploadSuccessEvent;
import com.vallenix.merchant.tasks.VehicleUploadTask;
import com.vallenix.merchant.tasks.VehicleUploadTaskQueue;
import com.vallenix.merchant.upload.ImageUploadTaskQueue;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LocalVehiclesFragment extends BaseFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "Merchant:LocalVehiclesFragment";
    /**
     * Created in onCreate and closed in onDestroy; every lookup and delete in this fragment goes
     * through it.
     */
    private ValleNixDBHelper dbHelper;
    private VehiclesAdapter adapter;
    private AbsListView listView;
    /**
     * Set by long press, context menu or tap, and cleared after a delete or a successful upload;
     * handleMenuSelection acts on it.
     */
    private Vehicle selectedVehicle;
    /**
     * The application's bus, which is also handed to the upload queue, so the queue's events reach
     * this fragment's handlers.
     */
    private Bus bus;

    private List<Photo> toBeUploadedPhotos;

    private List<Photo> uploadedPhotos;

    private ProgressDialog dialog;

    private ImageUploadTaskQueue queue;

    /**
     * Holds the vehicle last loaded by startUploadVehicle(long); the three-argument overload takes
     * a parameter of the same name that hides this field.
     */
    private Vehicle toBeCreatedVehicle;

    /**
     * Serves as both the root view and the refresh spinner, so loadLocalVehicles needs
     * onCreateView to have run first.
     */
    private SwipeRefreshLayout root;
    private View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bus = ((MerchantApplication) getActivity().getApplication()).getBus();

        dbHelper = new ValleNixDBHelper(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits upload event handling to while the
        // fragment is resumed.
        bus.register(this);

        loadLocalVehicles();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Scans only the row views currently attached to the list and matches each view's tag, which
     * must be a Long row id, against the vehicle id. Rows scrolled out of view are not updated,
     * and a progress of 0 resets the overlay.
     */
    private void updateProgressForListItem(long id, int progress) {
        int c = listView.getChildCount();
        for (int i = 0; i < c; i++) {
            View view = listView.getChildAt(i);
            long tag = (Long)view.getTag();
            if (tag == id) {
                View overlay = view.findViewById(R.id.overlay);
                overlay.setBackgroundDrawable(new ProgressBackgroundDrawable(progress));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_local_vehicles, container, false);
        root.setColorScheme(R.color.vallenix_light_yellow, R.color.vallenix_light_red, R.color.vallenix_light_green, R.color.vallenix_light_blue);
        root.setOnRefreshListener(this);
        // Refresh starts disabled; the scroll listener turns it on only when the list is at its
        // top.
        root.setEnabled(false);

        listView = (ListView) root.findViewById(R.id.list_view);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is only allowed while the list is scrolled to the top
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                // An empty list counts as 0, so refresh is enabled. A first row whose top is at
                // -12 means the list is scrolled, so refresh is disabled.
                if (topRowVerticalPosition >= 0)
                    root.setEnabled(true);
                else
                    root.setEnabled(false);
            }
        });

        emptyView = root.findViewById(R.id.list_empty_view);

        Button emptyActionButton = (Button) root.findViewById(R.id.empty_action_btn);
        emptyActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No rowId extra is sent, so the editor opens for a new vehicle; when it returns,
                // onActivityResult reloads the list.
                Intent intent = new Intent(getActivity(), VehicleEditorStep1Activity.class);
                startActivityForResult(intent, Consts.EDIT_VEHICLE);
                getActivity().overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
            }
        });
        Drawable drawable = new DrawableAwesome.DrawableAwesomeBuilder(getActivity(), R.string.fa_plus).build();
        emptyActionButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        listView.setEmptyView(emptyView);
        // The first load runs synchronously on the main thread. Because the adapter is kept when
        // the view is recreated, this query's result is used only the first time.
        List<Vehicle> vehicles = dbHelper.findAllLocalVehicles();
        if (adapter == null) {
            adapter = new VehiclesAdapter(vehicles, getActivity());
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
                // Locked vehicles are refused with a message, and the press is consumed.
                if (PreferencesUtils.isVehicleLocked(getActivity(), id)) {
                    Guard.showMessage(getActivity(), R.string.locked_vehicle);
                    return true;
                }

                // Returning false lets the long press fall through to the context menu, which is
                // registered only for these ROMs.
                if (StringUtils.isChinaMobileCustomRom(Build.MODEL))
                    return false;

                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                adapter.refresh();
                listView.setItemChecked(i, true);
                Vehicle v = (Vehicle) adapterView.getItemAtPosition(i);
                // Reloads the full record by row id instead of using the list item.
                selectedVehicle = dbHelper.findVehicleByRowId(v.get_id());

                return true;
            }
        });

        if (StringUtils.isChinaMobileCustomRom(Build.MODEL)) {
            registerForContextMenu(listView);
        }

        return root;
    }

    private void setupContextMenu(Menu menu) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.local_vehicles_menu, menu);
        // Users who already substitute do not get the distribute option.
        if (PreferencesUtils.readUser(getActivity()).isSubstituted()) {
            menu.removeItem(R.id.distribute_vehicle);
        }

        setupContextMenu(menu);
    }

    /**
     * Users who have not substituted yet are sent to the intro screen. Otherwise a confirmation
     * shows the occupied and substitute position counts, such as 3/10, and OK queues an upload
     * with UPLOAD_AND_SUBSTITUTE_VEHICLE.
     */
    private void startSubstitute(final Vehicle v) {
        User user = PreferencesUtils.readUser(getActivity());
        if (!user.isSubstituted()) {
            Intent intent = new Intent(getActivity(), SubstituteIntroActivity.class);
            startActivity(intent);
        } else {
            StringBuilder builder = new StringBuilder("目前剩余车位")
                    .append(user.getVehicleStatistics().getOccupiedPosition())
                    .append("/")
                    .append(user.getVehicleStatistics().getSubstitutePosition())
                    .append(", \n是否确认将此车代运营？");
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            startUploadVehicle(v, VehicleUploadTask.UPLOAD_AND_SUBSTITUTE_VEHICLE, null);
                        }
                    })
                    .setTitle(R.string.msg_dialog_noctice)
                    .setMessage(builder.toString())
                    .create();
            alertDialog.show();
        }

    }

    private void selectDistributionAccounts(long rowId) {
        Intent intent = new Intent(getActivity(), DistributionNewActivity.class);
        // The distribution screen is expected to return the row id along with the chosen accounts;
        // onActivityResult reads both.
        intent.putExtra("rowId", rowId);
        startActivityForResult(intent, Consts.DISTRIBUTION_DIALOG);
        getActivity().overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item's adapter id is used as the database row id.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Context menu selections can be offered to several fragments of the activity; returning
        // false while this one is not visible leaves the item to another fragment.
        if (getUserVisibleHint()) {
            selectedVehicle = dbHelper.findVehicleByRowId(menuInfo.id);

            return handleMenuSelection(item.getItemId());
        }

        return false;
    }

    private boolean handleMenuSelection(int optionId) {
        Vehicle v = selectedVehicle;
        // When no vehicle is selected, a prompt is shown and the selection still counts as
        // handled.
        if (v == null) {
            Guard.showMessage(getActivity(), R.string.msg_please_select_one);
            return true;
        }

        long rowId = v.get_id();
        switch (optionId) {
            case R.id.upload_vehicle:
                MobclickAgent.onEvent(getActivity(), getString(R.string.Event_UploadVehicle));
                startUploadVehicle(rowId);
                break;
            case R.id.delete_vehicle:
                MobclickAgent.onEvent(getActivity(), getString(R.string.Event_DeleteVehicleLocal));
                deleteVehicle(rowId);
                break;
            case R.id.distribute_vehicle:
                MobclickAgent.onEvent(getActivity(), getString(R.string.Event_UploadVehicle));
                MobclickAgent.onEvent(getActivity(), getString(R.string.CollectSendVehicle));
                selectDistributionAccounts(rowId);
                break;
            case R.id.edit_vehicle:
                MobclickAgent.onEvent(getActivity(), getString(R.string.Event_EditVehicleLocal));
                MobclickAgent.onEvent(getActivity(), getString(R.string.CollectUpdateVehicle));
                startEditor(rowId);
                break;
            case R.id.substitute_vehicle:
                MobclickAgent.onEvent(getActivity(), getString(R.string.Event_UploadVehicle));
                MobclickAgent.onEvent(getActivity(), getString(R.string.CollectSubstituteVehicle));
                startSubstitute(v);
                break;
            // Unknown item ids return false so other handlers can take them.
            default:
                return false;
        }

        return true;
    }

    private void startViewer(Vehicle vehicle) {
        if (vehicle != null) {
            Intent intent = new Intent(getActivity(), VehicleViewActivity.class);
            // The viewer gets the vehicle through a static setter, not through the intent. Its
            // request code 200 only triggers the list reload in onActivityResult.
            VehicleViewActivity.setVehicle(vehicle);
            startActivityForResult(intent, 200);
            getActivity().overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (adapter != null) {
            // Reload in case the started activity changed local vehicles
            List<Vehicle> vehicles = dbHelper.findAllLocalVehicles();
            adapter.refresh(vehicles);
        }

        if (requestCode == Consts.DISTRIBUTION_DIALOG
                && resultCode == Activity.RESULT_OK) {
            // A missing extra falls back to row id 0.
            long rowId = data.getLongExtra("rowId", 0);
            ArrayList<CharSequence> shareAccounts = data.getCharSequenceArrayListExtra("shareAccounts");
            Vehicle vehicle = dbHelper.findVehicleByRowId(rowId);
            // Uploads the vehicle together with the chosen share accounts using
            // UPLOAD_AND_DISTRIBUTE_VEHICLE.
            startUploadVehicle(vehicle, VehicleUploadTask.UPLOAD_AND_DISTRIBUTE_VEHICLE, shareAccounts);
        }
    }

    private void startEditor(long rowId) {
        Intent intent = new Intent(getActivity(), VehicleEditorStep1Activity.class);
        intent.putExtra("rowId", rowId);
        startActivityForResult(intent, Consts.EDIT_VEHICLE);
        getActivity().overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
    }

    private void startUploadVehicle(long rowId) {
        // A plain upload from the menu always uses UPLOAD_ONLY with no share accounts.
        toBeCreatedVehicle = dbHelper.findVehicleByRowId(rowId);

        startUploadVehicle(toBeCreatedVehicle, VehicleUploadTask.UPLOAD_ONLY, null);

    }

    /**
     * A null vehicle does nothing. The data is washed before the completeness check, so the check
     * sees the values that would be sent.
     */
    private void startUploadVehicle(final Vehicle toBeCreatedVehicle, int vehicleType, ArrayList<CharSequence> shareAccounts) {
        if (toBeCreatedVehicle != null) {
            toBeCreatedVehicle.washDataForDearServer();

            // An incomplete vehicle is never queued; the dialog offers to open the editor on it
            // instead.
            if (!toBeCreatedVehicle.isIntegral()) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                startEditor(toBeCreatedVehicle.get_id());
                            }
                        })
                        .setTitle(R.string.msg_dialog_noctice)
                        .setMessage(R.string.msg_vehicle_incomplete)
                        .create();
                alertDialog.show();
                return;
            }

            MerchantApplication application = (MerchantApplication) getActivity().getApplication();
            VehicleUploadTaskQueue taskQueue = application.getVehicleUploadTaskQueue();
            // The queue is created once and stored on the application, so it outlives this
            // fragment. Later fragments reuse it with the bus it was first given.
            if (taskQueue == null) {
                taskQueue = VehicleUploadTaskQueue.create(getActivity(), bus);
                application.setVehicleUploadTaskQueue(taskQueue);
            }

            taskQueue.add(new VehicleUploadTask(
                    toBeCreatedVehicle,
                    toBeCreatedVehicle.get_id(),
                    getActivity(),
                    vehicleType,
                    shareAccounts));
        }
    }

    @Subscribe
    public void onVehicleUploadFailure(VehicleUploadFailureEvent event) {
        // The progress overlay is reset and the error is shown; the vehicle stays in the local
        // list.
        dismissProgressDialog();
        updateProgressForListItem(event.vehicle.get_id(), 0);
        Guard.handleError(getActivity(), event.error);
    }

    @Subscribe
    public void onVehicleUploadSuccess(VehicleUploadSuccessEvent event) {
        // Clears the selection, then reloads the list and refreshes the stored user summary, whose
        // position counts the substitute dialog reads.
        selectedVehicle = null;
        loadLocalVehicles();
        loadUserInfo();
        dismissProgressDialog();
        updateProgressForListItem(event.vehicle.get_id(), 0);
    }

    @Subscribe
    public void onVehicleProgress(VehicleUploadProgressEvent event) {
        if (event.phase == VehicleUploadPhase.UPLOAD_PHOTO) {
            setProgressMessage(getString(R.string.uploading_photos) + event.phase.getCurrent() + "/" + event.phase.getTotalPhotos());
            // Dividing by the photo total plus one keeps the photo phase below 100. For example,
            // photo 2 of 4 gives round(2/5 × 100) = 40, and the last photo gives 80. The vehicle
            // phase then shows 99.
            int progress = Math.round(event.phase.getCurrent() / (event.phase.getTotalPhotos() + 1f) * 100);
            updateProgressForListItem(event.vehicle.get_id(), progress);
        }
        if (event.phase == VehicleUploadPhase.UPLOAD_VEHICLE) {
            setProgressMessage(getString(R.string.uploading_vehilce));
            updateProgressForListItem(event.vehicle.get_id(), 99);
        }
    }

    @Subscribe
    public void onVehicleQueueSizeChanged(VehicleUploadQueueSizeEvent event) {
        Log.i(TAG, "Current vehicle upload queue size:" + event.size);
    }

    /**
     * Fetches the summary for the stored user id asynchronously and writes it back to preferences;
     * a failure only shows the error.
     */
    private void loadUserInfo() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("id", PreferencesUtils.getUserId(getActivity()));
        getMerchantService().getUserSummary(parameters, new Callback<User>() {
            @Override
            public void success(User result, Response response) {
                PreferencesUtils.writeUser(getActivity(), result);
            }

            @Override
            public void failure(RetrofitError error) {
                Guard.handleError(getActivity(), error);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the helper opened in onCreate; no database call may follow this.
        dbHelper.close();
    }

    private void dismissProgressDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    private void setProgressMessage(String message) {
        if (dialog != null)
            dialog.setMessage(message);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap selects the vehicle and opens the viewer with the full record from the database.
        Vehicle v = (Vehicle) parent.getItemAtPosition(position);
        Vehicle vehicle = dbHelper.findVehicleByRowId(v.get_id());
        selectedVehicle = vehicle;
        startViewer(vehicle);
    }

    private void deleteVehicle(final long rowId) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The row is removed only after the user confirms, and the list is
                        // reloaded afterwards.
                        dbHelper.removeVehicle(rowId);
                        loadLocalVehicles();
                        selectedVehicle = null;
                    }
                })
                .setTitle(R.string.msg_dialog_noctice)
                .setMessage(R.string.msg_confirm_vehicle_delete)
                .create();
        alertDialog.show();
    }

    private void loadLocalVehicles() {
        // The query runs off the main thread. onPostExecute updates the adapter, clears any
        // long-press highlight and stops the spinner on the main thread.
        root.setRefreshing(true);
        new AsyncTask<Void, Void, List<Vehicle>>() {
            @Override
            protected List<Vehicle> doInBackground(Void... voids) {
                return dbHelper.findAllLocalVehicles();
            }

            @Override
            protected void onPostExecute(List<Vehicle> vehicles) {
                super.onPostExecute(vehicles);
                adapter.refresh(vehicles);
                listView.clearChoices();
                root.setRefreshing(false);
            }
        }.execute();
    }

    @Override
    public void onRefresh() {
        loadLocalVehicles();
    }
}
