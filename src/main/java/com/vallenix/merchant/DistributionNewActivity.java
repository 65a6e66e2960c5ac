/*
 * Lets the user pick, for each third-party website, at most one bound share account, then returns
 * the picked account ids to the caller. onCreate builds the website list from parallel resource
 * arrays and indexes it by key, then starts a chain of two server calls: availabilities first
 * (enabling or disabling each site and setting its comment), then share accounts. The second call
 * merges accounts into the websites, installs a fresh DistAdapter and expands every group. Child
 * clicks toggle entries in the static selectedMapping, which the adapter reads when drawing check
 * marks and which distributeVehicle turns into the result Intent.
 */
package com.vallenix.merchant;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenix.merchant.awesome.DrawableAwesome;
import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.dialogs.BindingAccountDialog;
import com.vallenix.merchant.domain.Page;
import com.vallenix.merchant.domain.ShareAccount;
import com.vallenix.merchant.domain.ThirdPartyWebsite;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Also acts as the binding dialog's listener, so refreshBindAccount can rerun the whole
 * availability-then-accounts load.
 */
public class DistributionNewActivity extends BaseActivity implements BindingAccountDialog.BindAccountDialogListener {

    /**
     * Maps website key to the one selected account id. Static for the nested adapter; onCreate
     * clears it, so each launch starts with nothing selected.
     */
    private static final Map<String, String> selectedMapping = new HashMap<String, String>();
    /**
     * The list the adapter displays; mergeShareAccountsFromServer clears and refills this same
     * list object on every load.
     */
    private ArrayList<ThirdPartyWebsite> websites;
    private DistAdapter adapter;
    /**
     * Holds only the sites defined by the resource arrays, so the fixed built-in entry that the
     * merge prepends never enters it and is not duplicated on reload.
     */
    private Map<String, ThirdPartyWebsite> websiteMapping;
    private String vehicleId;
    private ExpandableListView expandableListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distribution);
        // Needed because the map is static and would otherwise keep picks from a previous instance
        // of this screen.
        selectedMapping.clear();
        setTitle(R.string.select_distribution_website_and_account);

        expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                    long id) {
                // Both objects come from the adapter, so positions resolve against the list as it
                // was when the adapter was created.
                ThirdPartyWebsite website = (ThirdPartyWebsite) parent.getExpandableListAdapter().getGroup(
                        groupPosition);
                ThirdPartyWebsite.Credential credential = (ThirdPartyWebsite.Credential) parent
                        .getExpandableListAdapter().getChild(groupPosition, childPosition);
                toggleSelectedCredential(website.getKey(), credential.getId());
                // The adapter draws check marks from selectedMapping, so the views must be redrawn
                // for a toggle to show.
                adapter.notifyDataSetChanged();
                return true;
            }

        });

        findViewById(R.id.add_binding_account).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getApplicationContext(), getString(R.string.AddShareAccount));
                // After an account is bound, refreshBindAccount reloads both availabilities and
                // accounts.
                BindingAccountDialog bindingAccountDialog = new BindingAccountDialog();
                bindingAccountDialog.show(getSupportFragmentManager(), "bindingAccountDialog");
            }
        });

        // The four arrays are parallel: index i in each describes the same site, so the names,
        // logos and availables arrays must be at least as long as keys.
        String[] keys = getResources().getStringArray(R.array.third_party_website_keys);
        String[] websiteNames = getResources().getStringArray(R.array.third_party_website_names);
        TypedArray logos = getResources().obtainTypedArray(R.array.third_party_website_logos);
        String[] availables = getResources().getStringArray(R.array.third_party_website_availables);
        websites = new ArrayList<ThirdPartyWebsite>();
        for (int index = 0; index < keys.length; index++) {
            String key = keys[index];
            String name = websiteNames[index];
            // Falls back to the small placeholder drawable when the logos array has no resource at
            // this index.
            int logoResourceId = logos.getResourceId(index, R.drawable.place_holder_small);

            // Starts each site with an empty credential list, so its group has zero children until
            // accounts are merged.
            websites.add(new ThirdPartyWebsite.Builder().setEnabled(StringUtils.yesNoToBool(availables[index]))
                    .setCredentials(new ArrayList<ThirdPartyWebsite.Credential>()).setKey(key).setName(name)
                    .setLogoResourceId(logoResourceId).build());
        }
        // Must come after the loop, since the TypedArray cannot be read once recycled.
        logos.recycle();
        websiteMapping = this.toMap(websites);

        // load share availabilities
        loadWebsiteAvailabilities();
    }

    /**
     * Keeps at most one account per website: with {A: "7"}, clicking A/7 removes A, while clicking
     * A/9 replaces 7 with 9.
     */
    private void toggleSelectedCredential(String websiteKey, String accountId) {
        String checked = selectedMapping.get(websiteKey);
        if (checked != null && checked.equalsIgnoreCase(accountId)) {
            selectedMapping.remove(websiteKey);
        } else {
            selectedMapping.put(websiteKey, accountId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.distribution, menu);
        // Replaces the menu icon with an icon-font drawable built from a string resource.
        MenuItem item = menu.findItem(R.id.action_send);
        DrawableAwesome drawable = new DrawableAwesome.DrawableAwesomeBuilder(this, R.string.fa_paper_plane).build();
        item.setIcon(drawable);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc;
        switch (item.getItemId()) {

        case R.id.action_send:
            // Sends the current picks back to the caller and closes the screen.
            distributeVehicle();
            rc = true;
            break;
        default:
            rc = super.onOptionsItemSelected(item);
        }
        return rc;
    }

    /**
     * Static nested class, so it reaches the selection only through the static selectedMapping,
     * not through the activity instance.
     */
    public static class DistAdapter extends BaseExpandableListAdapter {
        private Context context;
        private List<ThirdPartyWebsite> list;

        public DistAdapter(List<ThirdPartyWebsite> list, Context context) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getGroupCount() {
            return list.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Child count is the website's credential count, so sites removed by the merge for
            // having none never appear.
            return list.get(groupPosition).getCredentials().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return list.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return list.get(groupPosition).getCredentials().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return groupPosition + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            Holder holder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.distribution_expandable_list_group, null);
                holder = new Holder();
                holder.imageView = (ImageView) view.findViewById(R.id.imageView);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.button = (Button) view.findViewById(R.id.expandButton);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            ThirdPartyWebsite website = (ThirdPartyWebsite) getGroup(groupPosition);
            holder.title.setText(website.getName());
            // mutate() gives this row its own drawable state, so the tint and alpha below do not
            // leak to other users of the same logo resource.
            Drawable drawable = context.getResources().getDrawable(website.getLogoResourceId()).mutate();
            holder.imageView.setImageDrawable(drawable);
            holder.button.setVisibility(View.GONE);
            // Disabled sites are greyed out (alpha 50 of 255) and show the server's comment in
            // place of their name.
            if (!website.isEnabled()) {
                drawable.setColorFilter(context.getResources().getColor(R.color.vallenix_background_color),
                        PorterDuff.Mode.DARKEN);
                drawable.setAlpha(50);
                holder.title.setText(website.getComment());
                holder.button.setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view,
                ViewGroup parent) {
            ChildHolder holder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.distribution_expandable_list_child, null);
                holder = new ChildHolder();
                holder.iconView = (TextView) view.findViewById(R.id.accountIcon);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.button = (Button) view.findViewById(R.id.actionButton);
                view.setTag(holder);
            } else {
                holder = (ChildHolder) view.getTag();
            }

            ThirdPartyWebsite website = (ThirdPartyWebsite) this.getGroup(groupPosition);
            ThirdPartyWebsite.Credential credential = (ThirdPartyWebsite.Credential) this.getChild(groupPosition,
                    childPosition);
            if (credential.isPrivate())
                holder.title.setText(credential.getUsername());
            else
                holder.title.setText(context.getResources().getString(R.string.public_share_account));
            // A check mark appears only when this credential's id is the one stored for its
            // website.
            String cid = selectedMapping.get(website.getKey());
            if (cid != null && cid.equals(credential.getId())) {
                holder.button.setText(R.string.fa_check);
            } else {
                holder.button.setText("");
            }

            // The built-in entry always shows a fixed small label instead of a check mark,
            // whatever the selection holds.
            if ("kanche.com".equals(website.getKey())) {
                holder.button.setText("默认");
                holder.button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            } else {
                // Resets the size because recycled views may previously have shown the built-in
                // entry's 10sp label.
                holder.button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            ThirdPartyWebsite website = (ThirdPartyWebsite) this.getGroup(groupPosition);
            // Children of disabled sites and of the built-in entry are not selectable, so the list
            // treats them as disabled and clicks on them do not reach the child listener.
            return website.isEnabled() && !"kanche.com".equals(website.getKey());
        }

        private class Holder {
            public ImageView imageView;
            public TextView title;
            public Button button;
        }

        private class ChildHolder {
            public TextView title;
            public Button button;
            public TextView iconView;
        }
    }

    /**
     * Maps each website's key to the website.
     */
    private Map<String, ThirdPartyWebsite> toMap(List<ThirdPartyWebsite> websites) {
        Map<String, ThirdPartyWebsite> websiteMap = new HashMap<String, ThirdPartyWebsite>();
        for (ThirdPartyWebsite website : websites) {
            websiteMap.put(website.getKey(), website);
        }
        return websiteMap;
    }

    /**
     * Rebuilds the displayed list from websiteMapping, which loadWebsiteAvailabilities has already
     * updated with enabled flags and comments. For example, with sites A, B and C, where the
     * server returns two accounts for A and none for the others, the result is [built-in, A], with
     * 1 and 2 children.
     */
    private List<ThirdPartyWebsite> mergeShareAccountsFromServer(List<ShareAccount> shareAccounts) {
        for (ThirdPartyWebsite website : websites) {
            // Drops credentials from any earlier load so a refresh does not add the same accounts
            // twice.
            website.setCredentials(null);
        }
        for (ShareAccount shareAccount : shareAccounts) {
            String websiteKey = shareAccount.getWebsite();
            ThirdPartyWebsite website = this.websiteMapping.get(websiteKey);
            // Accounts for website keys that the resource arrays do not define are ignored.
            if (website != null) {
                website.addCredential(ThirdPartyWebsite.Credential.create(shareAccount.getId(),
                        shareAccount.getUsername(), shareAccount.getPassword(), shareAccount.getAccountType()));
                this.websiteMapping.put(websiteKey, website);
            }
        }

        Set<String> keyset = this.websiteMapping.keySet();
        // Group order after the first entry follows the HashMap's iteration order, not the order
        // of the resource arrays.
        websites.clear();
        for (String k : keyset) {
            websites.add(this.websiteMapping.get(k));
        }
        Iterator<ThirdPartyWebsite> it = websites.iterator();
        while (it.hasNext()) {
            ThirdPartyWebsite website = it.next();
            // Removes sites left without accounts, which hides them from the list.
            if (!website.hasCredentials())
                it.remove();
        }
        List<ThirdPartyWebsite.Credential> cs = new ArrayList<ThirdPartyWebsite.Credential>();
        // The built-in entry has a single credential with an empty id, labelled with the logged-in
        // user's mobile number and typed private, so getChildView shows that username.
        cs.add(ThirdPartyWebsite.Credential.create("", PreferencesUtils.readUser(getContext()).getMobile(), "",
                "private"));
        // Inserted at index 0 so the built-in entry always comes first.
        websites.add(0,
                new ThirdPartyWebsite.Builder().setEnabled(true).setCredentials(cs).setKey("kanche.com").setName("看车网")
                        .setLogoResourceId(R.drawable.account_kanche).build());
        return websites;
    }

    private void distributeVehicle() {
        // Produces one id per website that currently has a pick; an empty map sends an empty list,
        // not a missing extra.
        Iterator<Map.Entry<String, String>> it = DistributionNewActivity.selectedMapping.entrySet().iterator();
        ArrayList<CharSequence> ids = new ArrayList<CharSequence>();
        while (it.hasNext()) {
            ids.add(it.next().getValue());
        }
        Intent data = new Intent();
        data.putCharSequenceArrayListExtra("shareAccounts", ids);
        // Echoes the caller's rowId, or 0 if none was passed, along with the vehicleId it passed,
        // so the caller can match the result to its request.
        data.putExtra("rowId", getIntent().getLongExtra("rowId", 0L));
        data.putExtra("vehicleId", getIntent().getStringExtra("vehicleId"));
        setResult(RESULT_OK, data);
        finish();
    }

    private Context getActivity() {
        return this;
    }

    private void loadShareAccounts() {
        // The progress dialog blocks the screen until the callback runs, and both outcomes dismiss
        // it.
        final ProgressDialog dialog = new ProgressDialog(getActivity(), 0);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();
        getMerchantService().findShareAccounts(new Callback<Page<ShareAccount>>() {
            @Override
            public void success(Page<ShareAccount> page, Response response) {
                dialog.dismiss();
                List<ShareAccount> shareAccounts = page.getItems();
                // Runs on success only; on failure, the list and any existing adapter are left as
                // they were.
                mergeShareAccountsFromServer(shareAccounts);
                // A new adapter is created on each load instead of updating the old one, because
                // merge has just rebuilt the list.
                adapter = new DistAdapter(websites, getActivity());
                expandableListView.setAdapter(adapter);
                int count = adapter.getGroupCount();
                // Expands every group so all accounts are visible without tapping.
                for (int position = 0; position < count; position++)
                    expandableListView.expandGroup(position);

            }

            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();
                Guard.handleError(getActivity(), error);
            }
        });
    }

    @Override
    public void refreshBindAccount() {
        loadWebsiteAvailabilities();
    }

    /**
     * First step of the load chain; each outcome ends by calling loadShareAccounts, so accounts
     * load even when availabilities fail.
     */
    private void loadWebsiteAvailabilities() {
        final ProgressDialog dialog = new ProgressDialog(getActivity(), 0);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();
        getMerchantService().retrieveShareAvailabilities(new Callback<Map<String, List<ShareAccount>>>() {
            @Override
            public void success(Map<String, List<ShareAccount>> result, Response response) {
                dialog.dismiss();
                // The server wraps the list under the "result" key. Sites missing from it keep the
                // enabled flag they already had, which on first load comes from the resource
                // array.
                List<ShareAccount> availabilites = result.get("result");
                for (ShareAccount shareAccount : availabilites) {
                    String websiteKey = shareAccount.getWebsite();
                    ThirdPartyWebsite website = websiteMapping.get(websiteKey);
                    if (website != null) {
                        website.setEnabled(shareAccount.isAvailable());
                        website.setComment(shareAccount.getComment());
                        websiteMapping.put(websiteKey, website);
                    }
                }
                loadShareAccounts();
            }

            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();
                // Loading continues with the flags unchanged, and the error is then reported by
                // Guard.
                loadShareAccounts();
                Guard.handleError(getActivity(), error);
            }
        });
    }
}
