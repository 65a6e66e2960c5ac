/*
 * Shows the log entries of one promotion job in a list, under a header built from the static
 * vehicle and the intent extras. onCreate resolves the website's display name, builds the header
 * and wires the list and its click handler. It then calls loadLogs, which fetches a single page of
 * up to 100 entries and hands it to LogsAdapter.refresh. The vehicle is static state shared by all
 * instances, so it must be set before the activity starts, and it keeps whatever vehicle was set
 * last.
 */
package com.vallenix.merchant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenix.merchant.domain.DistributionJobLog;
import com.vallenix.merchant.domain.Page;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.utils.CollectionUtils;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The history of one promotion job. Extras: "shareJobId" (String), "site" (String, the website
 * key), "seriesNumber" (int); the vehicle comes through the static setVehicle, set before start.
 * A header names the vehicle, the website and the job number; each row shows a log entry's title
 * and whether it succeeded. A row with an http result page opens it, as DistributionManagement
 * does.
 */
public class DistributionJobLogsActivity extends BaseActivity {
    /**
     * Static, so it outlives the activity and every instance reads the value last passed to
     * setVehicle; null leaves the vehicle line out of the header.
     */
    private static Vehicle vehicle;

    /**
     * Kept for loadLogs, which sends it as the "shareJobId" request parameter.
     */
    private String shareJobId;
    private LogsAdapter adapter;

    public static void setVehicle(Vehicle v) {
        vehicle = v;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distribution_job_logs);
        setTitle(R.string.title_distribution_job_logs);

        shareJobId = getIntent().getStringExtra("shareJobId");
        String site = getIntent().getStringExtra("site");
        // Defaults to 0 when the extra is absent, and that 0 is then shown as the job number.
        int seriesNumber = getIntent().getIntExtra("seriesNumber", 0);

        String[] keys = getResources().getStringArray(R.array.third_party_website_keys);
        String[] names = getResources().getStringArray(R.array.third_party_website_names);
        // Looks up the website key among the names paired by index from the two resource arrays;
        // if the key is unknown or has no text, the raw key is shown instead, or an empty string
        // when the key is null.
        String websiteName = CollectionUtils.toMap(keys, names).get(site);
        if (!StringUtils.hasText(websiteName)) {
            websiteName = site == null ? "" : site;
        }

        // The vehicle line comes first only when the vehicle has a spec, giving "<spec display
        // value>\n<website and job line>"; otherwise the header is the website and job line alone.
        StringBuilder header = new StringBuilder();
        if (vehicle != null && vehicle.getSpec() != null) {
            header.append(vehicle.getSpec().getDisplayValue()).append("\n");
        }
        header.append(getString(R.string.distribution_job_logs_header, websiteName, seriesNumber));
        TextView headerTxt = (TextView) findViewById(R.id.job_logs_header_txt);
        headerTxt.setText(header.toString());

        ListView listView = (ListView) findViewById(R.id.job_logs_list_view);
        // The empty view shows while the adapter holds no items, which includes the time before
        // the request answers.
        listView.setEmptyView(findViewById(R.id.job_logs_empty_txt));
        adapter = new LogsAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DistributionJobLog log = (DistributionJobLog) parent.getItemAtPosition(position);
                // A tap on a row whose URL is not an http path does nothing.
                if (StringUtils.isHttpPath(log.getUrl())) {
                    Intent intent = new Intent(getContext(), WebViewActivity.class);
                    intent.putExtra("url", log.getUrl());
                    intent.putExtra("title", "实际发布结果页面");
                    startActivity(intent);
                }
            }
        });

        loadLogs();
    }

    private void loadLogs() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("shareJobId", shareJobId);
        // Page 0 with size 100 is the only request made, so entries past the first 100 never
        // appear.
        params.put("page", "0");
        params.put("size", "100");
        getMerchantService().retrieveDistributionJobLogs(params, new Callback<Page<DistributionJobLog>>() {
            @Override
            public void success(Page<DistributionJobLog> page, Response response) {
                // A null item list leaves the current rows in place, because refresh ignores it.
                adapter.refresh(page.getItems());
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the list keeps its rows and the error is handed to Guard.handleError.
                Guard.handleError(getContext(), error);
            }
        });
    }

    /**
     * Static nested class, so it holds no reference to the activity beyond the context it is
     * given.
     */
    private static class LogsAdapter extends BaseAdapter {
        private Context context;
        private List<DistributionJobLog> items = new ArrayList<DistributionJobLog>();

        LogsAdapter(Context context) {
            this.context = context;
        }

        /**
         * Takes the given list as its backing list rather than copying it, then redraws; null is
         * ignored.
         */
        void refresh(List<DistributionJobLog> list) {
            if (list != null) {
                items = list;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, so they do not stay with an entry across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled row is offered; the two text views are looked up on
            // every call because no holder is kept.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.distribution_job_log_item, parent, false);
            }
            TextView title = (TextView) convertView.findViewById(R.id.job_log_title_txt);
            TextView status = (TextView) convertView.findViewById(R.id.job_log_status_txt);

            DistributionJobLog log = items.get(position);
            title.setText(log.getTitle());
            // Both branches set the text and the color, so a recycled row never keeps the previous
            // entry's status.
            if (log.isSuccess()) {
                status.setText(R.string.distribution_job_log_success);
                status.setTextColor(context.getResources().getColor(R.color.vallenix_light_green));
            } else {
                status.setText(R.string.distribution_job_log_failure);
                status.setTextColor(context.getResources().getColor(R.color.vallenix_light_red));
            }
            return convertView;
        }
    }
}
