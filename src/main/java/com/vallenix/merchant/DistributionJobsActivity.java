/*
 * Shows a paged list of distribution jobs, 20 per request, either filtered by status and website
 * spinners or limited to one vehicle when the intent carries a vehicleId (spinners hidden, vehicle
 * row layout). Every trigger (first start, spinner change, swipe or menu refresh, the load-more
 * footer) sets currentPage and calls loadDistributionJobs. That method sends the current page and
 * filters, then on success rebuilds both spinners from the returned facet. It replaces or appends
 * rows and sets the footer button from the total count. Tapping a row opens
 * DistributionJobLogsActivity for that job.
 */
package com.vallenix.merchant;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallenix.merchant.adpaters.KVItemSpinnerAdapter;
import com.vallenix.merchant.awesome.DrawableAwesome;
import com.vallenix.merchant.domain.DistributionJob;
import com.vallenix.merchant.domain.DistributionJobsPage;
import com.vallenix.merchant.domain.ShareAccount;
import com.vallenix.merchant.domain.ui.KVItem;
import com.vallenix.merchant.utils.CollectionUtils;
import com.vallenix.merchant.utils.DateUtils;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class DistributionJobsActivity extends BaseActivity {

    private SwipeRefreshLayout swipeRefresh;
    private Spinner leftSpinner, rightSpinner;
    private ListView listView;
    private JobsAdapter adapter;
    private String status, website, vehicleId;
    /**
     * Static so the static JobsAdapter can turn website keys into labels; both maps are filled in
     * onCreate before any load starts. A key missing from the resource arrays maps to null, so its
     * label comes out null.
     */
    private static Map<String, String> statusMapping, websiteMapping;
    private View emptyTextView;
    private View footer;
    private Button loadButton;
    /**
     * Zero-based page index sent as the "page" parameter. Filters and refreshes reset it to 0,
     * load-more raises it, and a failed request lowers it again.
     */
    private int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distribution_jobs);
        setTitle(R.string.title_distribution_jobs);

        // A non-empty vehicleId switches on single-vehicle mode (see isForSingle) and is also sent
        // as a query filter on every load.
        vehicleId = getIntent().getStringExtra("vehicleId");

        leftSpinner = (Spinner) findViewById(R.id.leftSpinner);
        rightSpinner = (Spinner) findViewById(R.id.rightSpinner);

        if (isForSingle()) {
            leftSpinner.setVisibility(View.GONE);
            rightSpinner.setVisibility(View.GONE);
        } else {
            leftSpinner.setVisibility(View.VISIBLE);
            rightSpinner.setVisibility(View.VISIBLE);
        }

        listView = (ListView) findViewById(R.id.listView);
        View emptyView = findViewById(R.id.list_empty_view);
        emptyTextView = findViewById(R.id.empty_text_view);
        listView.setEmptyView(emptyView);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorScheme(R.color.vallenix_light_yellow, R.color.vallenix_light_red, R.color.vallenix_light_green, R.color.vallenix_light_blue);

        String[] statusKeys = getResources().getStringArray(R.array.distribution_job_status_keys);
        String[] statusLabels = getResources().getStringArray(R.array.distribution_job_status_labels);
        statusMapping = CollectionUtils.toMap(statusKeys, statusLabels);
        List<KVItem> leftData = CollectionUtils.toKVList(statusKeys, statusLabels);
        // The leading entry carries an empty value; loadDistributionJobs drops empty values, so
        // choosing it means no status filter.
        leftData.add(0, KVItem.create("全部状态", ""));
        leftSpinner.setAdapter(new KVItemSpinnerAdapter(leftData, this, R.layout.general_spinner_item));
        leftSpinner.setPrompt("全部状态");

        leftSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A selection is ignored while a load is running. This includes the load started
                // at the end of onCreate, so a selection event that arrives during it triggers no
                // second request.
                if (!swipeRefresh.isRefreshing()) {
                    currentPage = 0;
                    // Stored in the field rather than passed along, so later refreshes and
                    // load-more pages keep this filter.
                    status = ((KVItem) parent.getItemAtPosition(position)).getValue();
                    loadDistributionJobs();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        String[] websiteKeys = getResources().getStringArray(R.array.third_party_website_keys);
        String[] websiteLabels = getResources().getStringArray(R.array.third_party_website_names);
        websiteMapping = CollectionUtils.toMap(websiteKeys, websiteLabels);
        List<KVItem> rightData = CollectionUtils.toKVList(websiteKeys, websiteLabels);
        // Same scheme as the status spinner: an empty value at position 0 stands for all websites.
        rightData.add(0, KVItem.create("全部网站", ""));
        rightSpinner.setAdapter(new KVItemSpinnerAdapter(rightData, this, R.layout.general_spinner_item));
        rightSpinner.setPrompt("全部网站");
        rightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!swipeRefresh.isRefreshing()) {
                    currentPage = 0;
                    // Shares currentPage with the status filter, so changing either one starts the
                    // list again from the first page.
                    website = ((KVItem) parent.getItemAtPosition(position)).getValue();
                    loadDistributionJobs();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DistributionJob job = (DistributionJob) parent.getItemAtPosition(position);
                Intent intent = new Intent(DistributionJobsActivity.this, DistributionJobLogsActivity.class);
                intent.putExtra("shareJobId", job.getId());
                // A job without a share account passes a null site extra rather than failing.
                intent.putExtra("site", job.getShareAccount() == null ? null : job.getShareAccount().getWebsite());
                intent.putExtra("seriesNumber", job.getSeriesNumber());
                // The vehicle is handed over through a static setter, not as an intent extra, and
                // must be set before startActivity.
                DistributionJobLogsActivity.setVehicle(job.getVehicle());
                startActivity(intent);
            }
        });

        footer = getLayoutInflater().inflate(R.layout.list_footer, null, false);
        loadButton = (Button) footer.findViewById(R.id.load_btn);
        // The footer is added before setAdapter, so the load-more button sits below the rows in
        // both modes.
        listView.addFooterView(footer);

        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page is advanced before the request. The success handler appends because the
                // returned page is non-zero; the failure handler steps it back.
                currentPage++;
                loadDistributionJobs();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Pull-to-refresh is enabled only when the first child's top is at or below the
                // list's top edge. For example, a top of -30 after scrolling disables it, so a
                // downward drag scrolls the list instead of reloading. An empty list counts as 0
                // and stays enabled.
                int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ?
                        0 : listView.getChildAt(0).getTop();
                if (topRowVerticalPosition >= 0)
                    swipeRefresh.setEnabled(true);
                else
                    swipeRefresh.setEnabled(false);
            }
        });


        // Starts empty; the first successful response replaces this list through adapter.refresh.
        List<DistributionJob> jobs = new ArrayList<>();

        // Single-vehicle mode uses its own row layout, which also changes how getView formats the
        // website name.
        if (!isForSingle()) {
            adapter = new JobsAdapter(this, jobs);
        } else {
            adapter = new JobsAdapter(this, jobs, R.layout.distribution_job_item_for_vehicle);
        }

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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser, menu);

        final MenuItem refresh = menu.findItem(R.id.action_refresh);
        final Drawable refreshIcon =
                new DrawableAwesome.DrawableAwesomeBuilder(this, R.string.fa_refresh).build();
        refresh.setIcon(refreshIcon);
        // The refresh icon is drawn from an icon-font glyph instead of a bitmap resource.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean ret;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Starts again at the first page, with the current filters.
                currentPage = 0;
                loadDistributionJobs();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private boolean isForSingle() {
        // True when vehicleId has text, which decides both spinner visibility and the row layout.
        return StringUtils.hasText(vehicleId);
    }

    /**
     * Builds the query only from fields set elsewhere, so callers must set currentPage first. With
     * page 1 and no filters, the map is {page: "1", size: "20"}. Empty status, website or
     * vehicleId values are left out instead of being sent blank.
     */
    private void loadDistributionJobs() {
        Map<String, String> opts = new HashMap<>();
        opts.put("page", "" + currentPage);
        opts.put("size", "" + 20);
        if (StringUtils.hasText(status)) {
            opts.put("status", status);
        }

        if (StringUtils.hasText(website)) {
            opts.put("website", website);
        }

        if (StringUtils.hasText(vehicleId)) {
            opts.put("vehicleId", vehicleId);
        }

        // Turning the indicator on also makes both spinner listeners skip selections until the
        // response arrives.
        swipeRefresh.setRefreshing(true);

        getMerchantService().retrieveDistributionJobs(opts, new retrofit.Callback<DistributionJobsPage>() {
            @Override
            public void success(DistributionJobsPage page, Response response) {
                swipeRefresh.setRefreshing(false);
                listView.clearChoices();
                // The spinners are rebuilt from the facet, so they offer only the statuses and
                // websites the server reports. Each reported key gets its label from the static
                // maps and is again preceded by the empty "all" entry.
                DistributionJobsPage.Facet facet = page.getFacet();
                List<String> statusList = facet.getStatus();
                List<String> websiteList = facet.getWebsites();
                List<KVItem> status = new ArrayList<>();
                for (String st : statusList) {
                    status.add(KVItem.create(statusMapping.get(st), st));
                }
                status.add(0, KVItem.create("全部状态", ""));
                List<KVItem> websites = new ArrayList<>();
                for (String w: websiteList) {
                    websites.add(KVItem.create(websiteMapping.get(w), w));
                }
                websites.add(0, KVItem.create("全部网站", ""));
                ((KVItemSpinnerAdapter) leftSpinner.getAdapter()).refresh(status);
                ((KVItemSpinnerAdapter) rightSpinner.getAdapter()).refresh(websites);

                // Whether to replace or append follows the page number in the response, not
                // currentPage. A page-0 response after a refresh therefore replaces the rows even
                // if a load-more was pending.
                if (page.getPage() == 0) {
                    adapter.refresh(page.getItems());
                } else {
                    adapter.append(page.getItems());
                }
                try {
                    // Compares rows shown with the server's total. With a total of 45, after page
                    // 0 the adapter holds 20 and the button stays enabled; after page 2 it holds
                    // 45 and the button becomes disabled with the "no more" text.
                    if (adapter.getCount() < page.getCount()) {
                        // enable next page
                        loadButton.setEnabled(true);
                        loadButton.setText(R.string.load_more);
                    } else {
                        // disable next page
                        loadButton.setEnabled(false);
                        loadButton.setText(R.string.no_more);
                    }
                } catch (Exception e) {
                    MobclickAgent.reportError(getContext(), e);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                swipeRefresh.setRefreshing(false);
                // Only a later page can fail with currentPage above zero, so the next load-more
                // asks for that page again.
                if (currentPage > 0) {
                    currentPage--;
                }
                Guard.handleError(DistributionJobsActivity.this, error);
            }
        });
    }

    /**
     * Holds the rows for the list. refresh takes over the list object from the response, and
     * append adds later pages into that same object.
     */
    private static class JobsAdapter extends BaseAdapter {

        private Context mContext;
        private List<DistributionJob> mList;
        private int layoutId = R.layout.distribution_job_item;
        /**
         * A single Holder is shared by all rows and refilled by findViewById on every getView
         * call, so it carries no state from one row to the next.
         */
        private Holder holder = new Holder();

        private JobsAdapter(Context context, List<DistributionJob> lst) {
            mContext = context;
            mList = lst;
        }

        private JobsAdapter(Context context, List<DistributionJob> lst, int layoutId) {
            mContext = context;
            mList = lst;
            this.layoutId = layoutId;
        }

        public void refresh(List<DistributionJob> target) {
            mList = target;
            notifyDataSetChanged();
        }

        public void append(List<DistributionJob> target) {
            // Lets append work even if refresh was given a null list, by starting a fresh one.
            if (mList == null) {
                mList = new ArrayList<>();
            }
            mList.addAll(target);
            notifyDataSetChanged();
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
            // The row position doubles as the id, so ids change whenever the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, so every field used below must be set on each call to
            // avoid showing another job's values.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(layoutId, null);
            }

            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            holder.status = (TextView) convertView.findViewById(R.id.status);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.shareAccount = (TextView) convertView.findViewById(R.id.shareAccount);
            holder.website = (TextView) convertView.findViewById(R.id.website);

            DistributionJob job = (DistributionJob) getItem(position);

            holder.title.setText(job.getTitle());
            holder.subtitle.setText(job.getSubtitle());
            // Rejected and deferred jobs show their status in red and every other status in green;
            // the match ignores case.
            if ("rejected".equalsIgnoreCase(job.getStatus()) ||
                    "deferred".equalsIgnoreCase(job.getStatus())) {
                holder.status.setTextColor(mContext.getResources().getColor(R.color.vallenix_light_red));
            } else {
                holder.status.setTextColor(mContext.getResources().getColor(R.color.vallenix_light_green));
            }
            holder.status.setText(job.getStatusMessage());
            ShareAccount shareAccount = job.getShareAccount();
            holder.time.setText(DateUtils.formatPrettyTime(job.getUpdateAt()));

            if (shareAccount != null) {
                final String display, websiteName;
                // Public share accounts show a generic label in place of the username.
                if (!shareAccount.isPrivate()) {
                    display = mContext.getResources().getString(R.string.public_share_account);
                } else {
                    display = shareAccount.getUsername();
                }

                websiteName = websiteMapping.get(shareAccount.getWebsite());

                holder.shareAccount.setText(display);

                // The default layout wraps the website name in parentheses, for example "(Name)";
                // the vehicle layout shows it plain.
                if (layoutId == R.layout.distribution_job_item) {
                    holder.website.setText("(" + websiteName + ")");
                } else {
                    holder.website.setText(websiteName);
                }

            } else {
                // Without a share account the account text is blanked.
                holder.shareAccount.setText("");
            }

            return convertView;
        }

        private class Holder {
            TextView title;
            public TextView subtitle;
            TextView status;
            public TextView website;
            public TextView time;
            TextView shareAccount;
        }
    }
}
