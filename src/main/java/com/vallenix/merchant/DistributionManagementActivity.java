/*
 * Shows one vehicle's distribution jobs on third-party sites in a pull-to-refresh list and lets
 * the merchant act on each job. onCreate builds website name and icon maps from parallel resource
 * arrays and wires list clicks and refresh. It then calls loadDistributionJobs, which fetches a
 * page and hands it to JobsAdapter with a KANCHE_COM row first and, while the vehicle is online,
 * an ADD_NEW row last. A row click picks an action from the job's last log, and results from the
 * started screens come back through onActivityResult. Those results end in distributeVehicle or
 * restartJob, and both reload the list on success.
 */
package com.vallenix.merchant;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenix.merchant.awesome.DrawableAwesome;
import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.dialogs.SetToOfflineDialog;
import com.vallenix.merchant.domain.ApiListResult;
import com.vallenix.merchant.domain.Consts;
import com.vallenix.merchant.domain.DistributionJob;
import com.vallenix.merchant.domain.DistributionJobLog;
import com.vallenix.merchant.domain.DistributionJobsPage;
import com.vallenix.merchant.domain.DistributionRequest;
import com.vallenix.merchant.domain.ShareAccount;
import com.vallenix.merchant.domain.User;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.utils.CollectionUtils;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Screen listing distribution jobs; the vehicle and its ID come from the launching intent's
 * "vehicle" and "vehicleId" extras.
 */
public class DistributionManagementActivity extends BaseActivity {

    /**
     * Page index sent as the "page" parameter; a swipe refresh resets it to 0 before reloading.
     */
    private int currentPage = 0;
    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    private JobsAdapter adapter;

    /**
     * When this is empty, the job request carries no vehicleId filter.
     */
    private String vehicleId;
    /**
     * Kept between launching the vehicle editor and its result, so the EDIT_VEHICLE branch of
     * onActivityResult knows which job to restart.
     */
    private String editedShareJobId;
    /**
     * Both maps are keyed by the third_party_website_keys entries; the icon map holds drawable
     * resource IDs as strings, which getView parses back to ints.
     */
    private Map<String, String> websiteNamesMapping;
    private Map<String, String> websiteIconsMapping;

    /**
     * Request code for the external model selector, matched in onActivityResult.
     */
    private static final int SELECT_EXTERNAL_MODEL = 200;

    private Button offlineBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distribution_management);
        setTitle(R.string.title_distribution_management);

        // The set-offline button appears only while the vehicle is online; its click asks the
        // dialog to switch the vehicle to offline.
        offlineBtn = (Button) findViewById(R.id.dm_set_offline);
        if (!isOffline()) {
            offlineBtn.setVisibility(View.VISIBLE);
            offlineBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSetToOfflineDialog(getVehicle(), true);
                }
            });
        }else {
            offlineBtn.setVisibility(View.GONE);
        }

        // The three arrays are parallel: the key at index i pairs with the name and icon at the
        // same index.
        String[] keys = this.getResources().getStringArray(R.array.third_party_website_keys);
        String[] websiteNames = this.getResources().getStringArray(R.array.third_party_website_names);
        TypedArray websiteIcons = this.getResources().obtainTypedArray(R.array.third_party_website_icons);

        this.websiteNamesMapping = CollectionUtils.toMap(keys, websiteNames);
        this.websiteIconsMapping = CollectionUtils.toMap(keys, websiteIcons);
        // The TypedArray is released only after its icons have been copied into the map, since it
        // cannot be read after recycling.
        websiteIcons.recycle();

        vehicleId = this.getIntent().getStringExtra("vehicleId");

        listView = (ListView) findViewById(R.id.list_view);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorScheme(R.color.vallenix_light_yellow, R.color.vallenix_light_red,
                R.color.vallenix_light_green, R.color.vallenix_light_blue);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DistributionJob job = (DistributionJob) parent.getItemAtPosition(position);

                handleItemClick(job);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Top edge of the first visible row, or 0 when the list is empty, so an empty list
                // can still be pulled to refresh.
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();

                // Pull-to-refresh stays enabled only while the first visible row is not partly
                // scrolled off the top, so a downward swipe in mid-row scrolls the list instead of
                // reloading it.
                if (topRowVerticalPosition >= 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });

        // Placeholder rows shown before the first response, decorated the same way
        // loadDistributionJobs decorates each page.
        List<DistributionJob> jobs = new ArrayList<DistributionJob>();
        jobs.add(0, DistributionJob.KANCHE_COM);
        if (!isOffline()) {
            jobs.add(DistributionJob.ADD_NEW);
        }
        adapter = new JobsAdapter(this, jobs);

        listView.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                currentPage = 0;
                loadDistributionJobs();
            }
        });

        loadDistributionJobs();
    }

    /**
     * Reads the serialized vehicle from the launching intent each time it is called.
     */
    private Vehicle getVehicle() {
        return (Vehicle) getIntent().getSerializableExtra("vehicle");
    }


    private void showDistributeDialogForSend(String vehicleId) {

        // Records an analytics event before opening the new-distribution screen.
        MobclickAgent.onEvent(getApplicationContext(), getString(R.string.AddShareWebsite));

        Intent intent = new Intent(DistributionManagementActivity.this, DistributionNewActivity.class);
        intent.putExtra("vehicleId", vehicleId);
        // Request code DISTRIBUTION_DIALOG_FOR_SEND is matched in onActivityResult to start
        // distribution to the chosen accounts.
        startActivityForResult(intent, Consts.DISTRIBUTION_DIALOG_FOR_SEND);
        overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);

    }

    /**
     * Fetches the summary for the stored user ID and writes it back to preferences; failures go to
     * Guard.handleError.
     */
    private void loadUserInfo() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("id", PreferencesUtils.getUserId(getContext()));

        getMerchantService().getUserSummary(parameters, new retrofit.Callback<User>() {
            @Override
            public void success(User user, Response response) {
                PreferencesUtils.writeUser(DistributionManagementActivity.this.getContext(), user);
            }

            @Override
            public void failure(RetrofitError error) {
                Guard.handleError(getContext(), error);
            }
        });
    }

    /**
     * The dialog receives the vehicle, a serializable listener, the target offline flag and
     * substitute=false through its arguments bundle.
     */
    private void openSetToOfflineDialog(Vehicle vehicle, boolean targetOfflineValue) {
        SetToOfflineDialog setToOfflineDialog = new SetToOfflineDialog();

        SetToOfflineDialog.OnChoiceMadeListener onChoiceMadeListener = new SetToOfflineDialog.OnChoiceMadeListener() {
            @Override
            public void onDone(Vehicle vehicle) {
                loadUserInfo();
                loadDistributionJobs();

                offlineBtn.setVisibility(View.GONE);
                getVehicle().getStatus().setOffline(true);
            }
        };

        Bundle arguments = new Bundle();
        arguments.putSerializable("vehicle", vehicle);
        arguments.putSerializable("listener", onChoiceMadeListener);
        arguments.putBoolean("isOffline", targetOfflineValue);
        arguments.putBoolean("substitute", false);

        setToOfflineDialog.setArguments(arguments);
        setToOfflineDialog.show(getSupportFragmentManager(), "setToOfflineDialog");
    }

	/**
	 * Dispatches on the job ID: "add_new" opens the new-distribution screen, "kanche.com" does
	 * nothing, and any other job acts on its last history log, doing nothing when there is none.
	 */
	private void handleItemClick(DistributionJob job) {
		if ("add_new".equalsIgnoreCase(job.getId())) {
			showDistributeDialogForSend(vehicleId);
		} else if ("kanche.com".equalsIgnoreCase(job.getId())) {
		
		} else {
			DistributionJobLog log = job.getLastHistory();
			Vehicle vehicle = getVehicle();

			if (log != null) {
				String retryMethod = log.getRetryMethod();

				// The retry-method checks are separate ifs, and the URL check runs as well, so one
				// click can, for example, restart a job and also open its result page.
				if ("edit_vehicle".equalsIgnoreCase(retryMethod)) {
					// For "edit_vehicle" the vehicle is copied into the local database and the
					// editor receives its row ID; the share job ID is saved for the restart after
					// editing.
					ValleNixDBHelper dbHelper = new ValleNixDBHelper(getContext());
					long rowId = dbHelper.insertVehicle(vehicle);
					editedShareJobId = log.getShareJobId();
					Intent intent = new Intent(getContext(), VehicleEditorStep1Activity.class);
					intent.putExtra("rowId", rowId);
					startActivityForResult(intent, Consts.EDIT_VEHICLE);
				}

				if ("restart_job".equalsIgnoreCase(retryMethod)) {
					restartJob(log.getShareJobId());
				}

				if ("select_external_spec".equalsIgnoreCase(retryMethod)) {
					// The selector receives the site and share job ID as extras and the vehicle
					// through a static setter; it returns both the model ID and the share job ID.
					Intent intent = new Intent(getContext(), ExternalVehicleModelSelectorActivity.class);
					intent.putExtra("site", job.getShareAccount().getWebsite());
					intent.putExtra("shareJobId", log.getShareJobId());
					ExternalVehicleModelSelectorActivity.setVehicle(vehicle);
					startActivityForResult(intent, SELECT_EXTERNAL_MODEL);
				}

				// Any log whose URL is an HTTP path opens it in a web view with a fixed page
				// title.
				if (StringUtils.isHttpPath(log.getUrl())) {
					Intent intent = new Intent(getContext(), WebViewActivity.class);
					intent.putExtra("url", log.getUrl());
					intent.putExtra("title", "实际发布结果页面");
					startActivity(intent);
				}
			}
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each request code is acted on only with RESULT_OK; the three checks are independent.
        if (requestCode == SELECT_EXTERNAL_MODEL && resultCode == RESULT_OK) {
            String modelId = data.getStringExtra("modelId");
            String shareJobId = data.getStringExtra("shareJobId");
            restartJob(shareJobId, modelId);
        }

        if (requestCode == Consts.EDIT_VEHICLE && resultCode == RESULT_OK) {
            // The job whose vehicle was sent to the editor (request EDIT_VEHICLE) is restarted.
            restartJob(editedShareJobId);
        }

        if (requestCode == Consts.DISTRIBUTION_DIALOG_FOR_SEND && resultCode == RESULT_OK) {
            // The new-distribution screen returns the vehicle ID plus the chosen account IDs as
            // CharSequences, which are converted to Strings for the request.
            String vehicleId = data.getStringExtra("vehicleId");
            ArrayList<CharSequence> resultIds = data.getCharSequenceArrayListExtra("shareAccounts");

            List<String> ids = new ArrayList<String>();
            for (CharSequence id : resultIds) {
                ids.add(id.toString());
            }

            distributeVehicle(vehicleId, ids);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends one request distributing the vehicle to the given accounts; the progress dialog is
     * dismissed in both callbacks and a success reloads the list.
     */
    private void distributeVehicle(String vehicleId, List<String> ids) {
        final ProgressDialog dialog = new ProgressDialog(getContext(), 0);

        dialog.setMessage(getString(R.string.sending));
        dialog.show();

        DistributionRequest request = new DistributionRequest();
        request.setVehicleId(vehicleId);
        request.setAccountIdList(ids);

        getMerchantService().distributeVehicle(request, new retrofit.Callback<ApiListResult>() {
            @Override
            public void success(ApiListResult apiListResult, Response response) {
                dialog.dismiss();
                loadDistributionJobs();
            }

            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();
                Guard.handleError(getContext(), error);
            }
        });
    }

    /**
     * Restarts a job without an external model ID.
     */
    private void restartJob(String shareJobId) {
        restartJob(shareJobId, null);
    }

    /**
     * The model ID is sent only when it has text: restartJob("j1") sends just shareJobId=j1, while
     * a selector result sends both shareJobId and externalVehicleModelId.
     */
    private void restartJob(String shareJobId, String externalVehicleModelId) {
        final ProgressDialog dialog = new ProgressDialog(getContext(), 0);

        dialog.setMessage(getString(R.string.job_restarting));
        dialog.show();

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("shareJobId", shareJobId);

        if (StringUtils.hasText(externalVehicleModelId)) {
            parameters.put("externalVehicleModelId", externalVehicleModelId);
        }

        getMerchantService().restartDistributionJob(parameters, new retrofit.Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                dialog.dismiss();
                Toast.makeText(getContext(), getString(R.string.distribution_job_restarted), Toast.LENGTH_LONG).show();
                loadDistributionJobs();
            }

            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();
                Guard.handleError(getContext(), error);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser, menu);

        MenuItem refresh = menu.findItem(R.id.action_refresh);
        // The refresh icon is a font glyph drawable built at runtime.
        Drawable refreshIcon = new DrawableAwesome.DrawableAwesomeBuilder(this, R.string.fa_refresh).build();
        refresh.setIcon(refreshIcon);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;


        // Only the refresh item is handled here; every other item falls through to the superclass.
        if (item.getItemId() == R.id.action_refresh) {
            loadDistributionJobs();
            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Requests page currentPage with size 20, adding the vehicleId filter when known; the refresh
     * spinner is turned on here and off in both callbacks.
     */
    private void loadDistributionJobs() {
        Map<String, String> opts = new HashMap<String, String>();
        opts.put("page", "" + currentPage);
        opts.put("size", "20");
        if (StringUtils.hasText(vehicleId)) {
            opts.put("vehicleId", vehicleId);
        }

        swipeRefresh.setRefreshing(true);

        getMerchantService().retrieveDistributionJobs(opts, new retrofit.Callback<DistributionJobsPage>() {
            @Override
            public void success(DistributionJobsPage page, Response response) {
                swipeRefresh.setRefreshing(false);
                // Clears any checked rows before the list contents change.
                listView.clearChoices();

                // Each page is decorated: for example, 3 jobs on page 0 for an online vehicle
                // become 5 rows, KANCHE_COM, the 3 jobs and ADD_NEW; page 0 replaces the adapter's
                // list and later pages are appended.
                List<DistributionJob> jobs = page.getItems();
                jobs.add(0, DistributionJob.KANCHE_COM);
                if (!isOffline()) {
                    jobs.add(DistributionJob.ADD_NEW);
                }

                if (page.getPage() == 0) {
                    adapter.refresh(jobs);
                } else {
                    adapter.append(jobs);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                swipeRefresh.setRefreshing(false);
                Guard.handleError(DistributionManagementActivity.this, error);
            }
        });
    }

    /**
     * Holds the given list by reference: refresh swaps it for a new one, append adds to it, and an
     * item's ID is its position.
     */
    private class JobsAdapter extends BaseAdapter {
        private Context mContext;
        private List<DistributionJob> mList;
        private int layoutId;

        private JobsAdapter(Context context, List<DistributionJob> objects) {
            layoutId = R.layout.distribution_management_item;
            mContext = context;
            mList = objects;
        }

        public void refresh(List<DistributionJob> target) {
            mList = target;
            this.notifyDataSetChanged();
        }

        public void append(List<DistributionJob> target) {
            // A null list is replaced by an empty one before appending, so append works even
            // without a prior refresh.
            if (mList == null) {
                mList = new ArrayList<DistributionJob>();
            }

            mList.addAll(target);

            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and the job ID picks one of three row styles.
            DistributionJob job = (DistributionJob) getItem(position);

            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = inflater.inflate(layoutId, null);

            ImageView warningImageView = (ImageView) view.findViewById(R.id.dm_warning);
            ImageView iconImageView = (ImageView) view.findViewById(R.id.dm_icon);
            TextView nameTxt = (TextView) view.findViewById(R.id.dm_name);
            TextView errorTxt = (TextView) view.findViewById(R.id.dm_error);
            View space = view.findViewById(R.id.dm_space);
            View chevron = view.findViewById(R.id.dm_chevron);

            // The ADD_NEW row is centred and hides the warning, status text, chevron and spacer,
            // showing only the add icon and a fixed label.
            if ("add_new".equalsIgnoreCase(job.getId())) {
                ((LinearLayout) view).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                warningImageView.setVisibility(View.INVISIBLE);
                errorTxt.setVisibility(View.GONE);
                chevron.setVisibility(View.GONE);
                space.setVisibility(View.GONE);
                iconImageView.setImageResource(R.drawable.add_btn);
                nameTxt.setText("添加推广网站");
            } else if ("kanche.com".equalsIgnoreCase(job.getId())) {
                // The KANCHE_COM row always shows a fixed success label in green with the warning
                // hidden.
                iconImageView.setImageResource(R.drawable.icon_kanche);
                nameTxt.setText(R.string.kanche_com);
                errorTxt.setText("成功");
                warningImageView.setVisibility(View.INVISIBLE);
                errorTxt.setTextColor(getContext().getResources().getColor(R.color.vallenix_light_green));
            } else {
                ShareAccount shareAccount = job.getShareAccount();

                // For other jobs the last log decides the status: a failure shows the warning icon
                // and the log title in red, a success hides the warning and shows the title in
                // green, and no log leaves the layout defaults.
                if (job.getLastHistory() != null && !job.getLastHistory().isSuccess()) {
                    warningImageView.setVisibility(View.VISIBLE);
                    errorTxt.setTextColor(getContext().getResources().getColor(R.color.vallenix_light_red));
                    errorTxt.setText(job.getLastHistory().getTitle());
                }

                if (job.getLastHistory() != null && job.getLastHistory().isSuccess()) {
                    warningImageView.setVisibility(View.INVISIBLE);
                    errorTxt.setTextColor(getContext().getResources().getColor(R.color.vallenix_light_green));
                    errorTxt.setText(job.getLastHistory().getTitle());
                }

                // The account's website must be one of the resource keys, since its icon string is
                // parsed as an int resource ID.
                if (shareAccount != null) {
                    String websiteName = websiteNamesMapping.get(shareAccount.getWebsite());
                    String websiteIcon = websiteIconsMapping.get(shareAccount.getWebsite());

                    nameTxt.setText(websiteName);
                    iconImageView.setImageResource(Integer.parseInt(websiteIcon));
                }
            }

            return view;
        }
    }

    /**
     * Reads the offline flag from the intent vehicle's status; onCreate and every successful load
     * use it to decide whether to add the ADD_NEW row.
     */
    private boolean isOffline() {
        return getVehicle().getStatus().isOffline();
    }
}
