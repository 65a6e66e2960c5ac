/*
 * Shows a menu of three statistics entries and opens the screen each one names. onCreate builds
 * KVItems keyed by string resource ids, MoreMenuAdapter renders them as label and value rows, and
 * the click listener passes the tapped item to jumpNow, which switches on that same resource id.
 * Two entries open WebViewActivity with a chart URL ending in the stored user id. The customer
 * chart first requires the stored user to be substituted; otherwise it opens
 * SubstituteIntroActivity instead.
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

import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.domain.User;
import com.vallenix.merchant.domain.ui.KVItem;

import java.util.ArrayList;
import java.util.List;

public class DataStatisticsActivity extends BaseActivity {
    private ListView listView;

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_statistics);

        listView = (ListView) findViewById(R.id.menu_list_view);

        // The order of the adds sets the row order, and each label resource id also serves as the
        // item's key in jumpNow, so the ids must differ.
        List<KVItem> items = new ArrayList<KVItem>();

        items.add(KVItem.create(R.string.title_customer_chart, null));
        items.add(KVItem.create(R.string.title_vehicles_chart, null));
        items.add(KVItem.create(R.string.title_distribution_jobs, null));

        listView.setAdapter(new MoreMenuAdapter(getContext(), items));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The parent returns the adapter's own KVItem for this position.
                KVItem item = (KVItem) parent.getItemAtPosition(position);
                jumpNow(item);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * A resource id not matched by any case starts nothing.
     */
    private void jumpNow(KVItem item) {
        switch (item.getLabelResourceId()) {
            case R.string.title_distribution_jobs:
                startActivity(new Intent(this, DistributionJobsActivity.class));
                break;
            case R.string.title_vehicles_chart: {
                Intent vehicleInvenIntent = new Intent(this, WebViewActivity.class);
                // A fixed base plus the stored user id; the page gets the URL and its title
                // through the "url" and "title" extras.
                String vehicleInvenUrl = "http://chart.merchant-stats.example/inventory/" + PreferencesUtils.getUserId(getContext());
                vehicleInvenIntent.putExtra("url", vehicleInvenUrl);
                vehicleInvenIntent.putExtra("title", getString(R.string.title_vehicles_chart));
                startActivity(vehicleInvenIntent);
                break;
            }
            case R.string.title_customer_chart: {
                User user = PreferencesUtils.readUser(getContext());
                // Users not yet substituted see the intro screen in place of the customer chart.
                if (!user.isSubstituted()) {
                    Intent intent = new Intent(getContext(), SubstituteIntroActivity.class);
                    startActivity(intent);
                } else {
                    String url = "http://chart.merchant-stats.example/crm/" + PreferencesUtils.getUserId(getContext());
                    Intent webViewIntent = new Intent(this, WebViewActivity.class);
                    webViewIntent.putExtra("url", url);
                    webViewIntent.putExtra("title", getString(R.string.title_customer_chart));
                    startActivity(webViewIntent);
                }
                break;
            }
        }
    }

    /**
     * Wraps the given list as is and uses each position as its item id.
     */
    public static class MoreMenuAdapter extends BaseAdapter {
        private Context mContext;
        private List<KVItem> mList;

        public MoreMenuAdapter(Context context, List<KVItem> list) {
            mContext = context;
            mList = list;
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
        public View getView(int position, View view, ViewGroup parent) {
            // New rows are inflated and cache their two TextViews in the view tag, while recycled
            // rows reuse that holder and skip the lookups.
            Holder holder = null;

            if (view == null) {
                holder = new Holder();
                view = LayoutInflater.from(mContext).inflate(R.layout.more_menu_item, null);
                holder.left = (TextView) view.findViewById(R.id.left_txt);
                holder.right = (TextView) view.findViewById(R.id.right_txt);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }

            KVItem item = (KVItem) getItem(position);
            holder.left.setText(item.getLabelResourceId());

            // With no value, the right column shows the R.string.fa_chevron_right text instead.
            // All three items built in onCreate pass a null value.
            if (item.hasValue()) {
                holder.right.setText(item.getValue());
            } else {
                holder.right.setText(R.string.fa_chevron_right);
            }

            return view;
        }

        /**
         * Holds the label and value TextViews of one row.
         */
        private class Holder {
            public TextView left;
            public TextView right;
        }
    }
}
