/*
 * Shows a list of third-party websites, built from parallel resource arrays, and lets the merchant
 * bind or unbind share accounts on each one. onCreate builds the website list and a key-to-website
 * map, then wires up the list and swipe-to-refresh, then starts loadShareAccounts. Each server
 * reply resets every website's credentials and attaches the returned accounts to the matching
 * site. The list and the map hold the same ThirdPartyWebsite objects, so credentials attached
 * through the map show up in the adapter's list. Taps, long presses and the two dialogs' callbacks
 * all lead to create, update or delete calls, each of which shows a spinner and reloads the
 * accounts on success.
 */
package com.vallenix.merchant;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenix.merchant.awesome.DrawableAwesome;
import com.vallenix.merchant.dialogs.ShareAccountBindDialog;
import com.vallenix.merchant.dialogs.ShareAccountOpsDialog;
import com.vallenix.merchant.domain.Page;
import com.vallenix.merchant.domain.ShareAccount;
import com.vallenix.merchant.domain.ThirdPartyWebsite;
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
 * Acts as the listener for row clicks, pull-to-refresh, and the choices made in the ops dialog and
 * the bind dialog.
 */
public class ShareAccountsActivity extends BaseActivity
        implements AdapterView.OnItemClickListener,
        ShareAccountOpsDialog.OnChoiceMadeListener,
        ShareAccountBindDialog.OnChoiceMadeListener,
        SwipeRefreshLayout.OnRefreshListener
{

    /**
     * Holds one entry per configured website, in resource-array order; the adapter and
     * websiteMapping refer to these same instances.
     */
    private List<ThirdPartyWebsite> websites;
    private ShareAccountsAdapter adapter;
    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Maps each website key to its entry so server accounts can be matched to a row; on a
     * duplicate key, the later entry wins.
     */
    private Map<String, ThirdPartyWebsite> websiteMapping;
    private ShareAccountOpsDialog dialog;
    private ShareAccountBindDialog bindDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_bind_accounts);
        // The four arrays are read by the same index, and keys.length drives the loop, so each
        // other array must be at least as long or the loop throws ArrayIndexOutOfBoundsException.
        final String[] keys = getResources().getStringArray(R.array.third_party_website_keys);
        final String[] websiteNames = getResources().getStringArray(R.array.third_party_website_names);
        final TypedArray logos = getResources().obtainTypedArray(R.array.third_party_website_logos);
        final String[] availables = getResources().getStringArray(R.array.third_party_website_availables);

        websites = new ArrayList<ThirdPartyWebsite>();
        for(int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String name = websiteNames[i];
            // Falls back to the small placeholder when the logos entry at this index is not a
            // resource reference.
            int logoResourceId = logos.getResourceId(i, R.drawable.place_holder_small);
            websites.add(new ThirdPartyWebsite.Builder()
                    .setEnabled(StringUtils.yesNoToBool(availables[i]))
                    .setKey(key)
                    .setName(name)
                    .setLogoResourceId(logoResourceId)
                    .build());
        }
        // The TypedArray is released only after every logo id has been read into the builders.
        logos.recycle();

        // The map must exist before loadShareAccounts runs, because the merge looks up websites
        // through it.
        this.websiteMapping = toMap(websites);

        // initView must run before loadShareAccounts, which uses swipeRefresh and adapter.
        initView();

        loadShareAccounts();

        setTitle(R.string.bind_account);
    }

    public void initView() {
        this.swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        this.swipeRefresh.setColorScheme(R.color.vallenix_light_yellow,
                R.color.vallenix_light_red,
                R.color.vallenix_light_green,
                R.color.vallenix_light_blue);
        this.swipeRefresh.setOnRefreshListener(this);
        this.listView = (ListView) findViewById(R.id.list_view);
        this.listView.setOnItemClickListener(this);
        // A long press on a disabled site does nothing. If the site's getCredentialId returns
        // text, the user is asked to confirm deletion of that id; otherwise the bind dialog opens.
        // Returning true consumes the press.
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ThirdPartyWebsite current = (ThirdPartyWebsite) parent.getItemAtPosition(position);
                if(current.isEnabled()) {
                    final String cid = current.getCredentialId();
                    if (StringUtils.hasText(cid)) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteShareAccount(cid);
                                    }
                                })
                                .setTitle(R.string.msg_dialog_noctice)
                                .setMessage(R.string.msg_confirm_delete_bind)
                                .create();
                        alertDialog.show();
                    } else {
                        openBindDialog(current);
                    }
                }

                return true;
            }
        });
        this.adapter = new ShareAccountsAdapter(getActivity(), websites);
        this.listView.setAdapter(adapter);

        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe-to-refresh is enabled only while the first visible child's top is at or
                // below the list's top edge. For example, a top of -12 disables it and a top of 0
                // enables it. An empty or missing list counts as 0, so refresh stays available.
                int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ?
                        0 : listView.getChildAt(0).getTop();
                if (topRowVerticalPosition >= 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A normal tap on an enabled site always opens the bind dialog, whether or not the site is
        // already bound.
        final ThirdPartyWebsite current = (ThirdPartyWebsite) parent.getItemAtPosition(position);
        if(current.isEnabled()) {
            openBindDialog(current);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem item = menu.findItem(R.id.action_new_vehicle);
        MenuItem doneItem = menu.findItem(R.id.action_done);
        item.setIcon(new DrawableAwesome.DrawableAwesomeBuilder(this, R.string.fa_plus).build());
        doneItem.setIcon(new DrawableAwesome.DrawableAwesomeBuilder(this, R.string.fa_check).build());
        // Only the done action stays visible; the add item gets an icon but is hidden.
        item.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_done);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done closes the screen with a slide animation, and the item is still passed to the
        // superclass.
        if(item.getItemId() == R.id.action_done) {
            finish();
            overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBindPrivate(ThirdPartyWebsite website) {
        dialog.dismiss();

        if (website.hasPrivateCredentials()) {
            deleteShareAccount(website.getPrivateCredential().getId());
        } else {
            openBindDialog(website);
        }
    }

    /**
     * Creates the bind dialog once and reuses it afterwards. This activity is handed over as a
     * Serializable "listener" argument, and each call swaps in the current website before showing
     * the dialog under the "bindDialog" tag.
     */
    private void openBindDialog(ThirdPartyWebsite website) {
        if (bindDialog == null) {
            bindDialog = new ShareAccountBindDialog();
            Bundle bundle = new Bundle();
            bundle.putSerializable("listener", this);
            bindDialog.setArguments(bundle);
            bindDialog.setCancelable(true);
            bindDialog.setShowsDialog(true);
        }
        bindDialog.setWebsite(website);

        bindDialog.show(getActivity().getSupportFragmentManager(), "bindDialog");
    }

    /**
     * Returns this activity, so the anonymous callbacks can reach it with the same call a fragment
     * would use.
     */
    private ShareAccountsActivity getActivity() {
        return this;
    }

    @Override
    public void onBind(ShareAccount shareAccount) {
        createOrUpdateShareAccount(shareAccount);
    }

    @Override
    public void onBindPublic(ThirdPartyWebsite website) {
        if (website.hasPublicCredentials()) {
            deleteShareAccount(website.getPublicCredential().getId());
        } else {
            createOrUpdateShareAccount(new ShareAccount(website.getKey(), "public"));
        }

        dialog.dismiss();
    }

    private void deleteShareAccount(String id) {
        // Each delete gets its own spinner, which is dismissed on both success and failure.
        final ProgressDialog dialog = new ProgressDialog(getActivity(), ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(R.string.deleting));
        dialog.show();
        getMerchantService().deleteShareAccount(new ShareAccount(id), new Callback<Object>() {
            @Override
            public void success(Object object, Response response) {
                dialog.dismiss();

                Toast.makeText(getActivity(), getString(R.string.delete_success), Toast.LENGTH_LONG).show();

                // Reloading after a successful delete clears the removed credential, because the
                // merge resets all credentials before reattaching the server's accounts.
                loadShareAccounts();
            }

            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();
                Guard.handleError(getActivity(), error);
            }
        });
    }

    private void createOrUpdateShareAccount(ShareAccount shareAccount) {
        final ProgressDialog dialog = new ProgressDialog(getActivity(), ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(R.string.msg_bind_account_verifing));
        dialog.show();
        // An account whose id has text is updated; one without an id is created. Both success
        // paths close the spinner and the bind dialog, show a toast, and reload the list.
        if (StringUtils.hasText(shareAccount.getId())) {
            getMerchantService().updateShareAccount(shareAccount, new Callback<ShareAccount>() {
                @Override
                public void success(ShareAccount shareAccounts, Response response) {
                    dialog.dismiss();

                    bindDialog.dismiss();
                    Toast.makeText(getActivity(), getString(R.string.bind_success), Toast.LENGTH_LONG).show();

                    loadShareAccounts();
                }

                @Override
                public void failure(RetrofitError error) {
                    dialog.dismiss();
                    Guard.handleError(getActivity(), error);
                }
            });
        } else {
            getMerchantService().createShareAccount(shareAccount, new Callback<ShareAccount>() {
                @Override
                public void success(ShareAccount shareAccounts, Response response) {
                    dialog.dismiss();

                    bindDialog.dismiss();
                    Toast.makeText(getActivity(), getString(R.string.bind_success), Toast.LENGTH_LONG).show();

                    loadShareAccounts();
                }

                @Override
                public void failure(RetrofitError error) {
                    dialog.dismiss();
                    Guard.handleError(getActivity(), error);
                }
            });
        }

    }

    private void loadShareAccounts() {
        // The refresh indicator is shown for every load, including the first one from onCreate,
        // and is cleared on both success and failure.
        swipeRefresh.setRefreshing(true);
        getMerchantService().findShareAccounts(new Callback<Page<ShareAccount>>() {
            @Override
            public void success(Page<ShareAccount> page, Response response) {
                swipeRefresh.setRefreshing(false);
                // The merge returns the same list instance it mutated. The map is rebuilt from it,
                // and the adapter is told to redraw.
                websites = mergeShareAccountsFromServer(page.getItems());
                websiteMapping = toMap(websites);
                adapter.refresh(websites);
            }

            @Override
            public void failure(RetrofitError error) {
                swipeRefresh.setRefreshing(false);
                Guard.handleError(getActivity(), error);
            }
        });
    }

    /**
     * Builds a fresh HashMap keyed by website key; if two websites share a key, the later one in
     * the list replaces the earlier.
     */
    private Map<String, ThirdPartyWebsite> toMap(List<ThirdPartyWebsite> websites) {
        Map<String, ThirdPartyWebsite> websiteMap = new HashMap<String, ThirdPartyWebsite>();
        for (ThirdPartyWebsite website : websites) {
            websiteMap.put(website.getKey(), website);
        }
        return  websiteMap;
    }


    /**
     * Clears every website's credentials first, so accounts removed on the server vanish from the
     * rows. Each server account whose website key is in the map then adds a credential built from
     * its id, username, password and account type. Accounts with unknown keys are dropped. For
     * example, a private and a public account for the same key both attach to that one site.
     */
    private List<ThirdPartyWebsite> mergeShareAccountsFromServer(List<ShareAccount> shareAccounts) {
        // reset third party website credentials
        for (ThirdPartyWebsite website : websites) {
            website.setCredentials(null);
        }

        for (ShareAccount shareAccount : shareAccounts) {
            String websiteKey = shareAccount.getWebsite();
            ThirdPartyWebsite website = websiteMapping.get(websiteKey);
            if (website != null) {
                website.addCredential(ThirdPartyWebsite.Credential.create(
                        shareAccount.getId(),
                        shareAccount.getUsername(),
                        shareAccount.getPassword(),
                        shareAccount.getAccountType()
                ));
                websiteMapping.put(websiteKey, website);
            }
        }

        // Returns the activity's own list, now carrying the merged credentials, rather than a new
        // list.
        return this.websites;
    }

    @Override
    public void onRefresh() {
        loadShareAccounts();
    }

    /**
     * Keeps a reference to the list it is given rather than a copy. refresh replaces that
     * reference and redraws, and ignores null.
     */
    private class ShareAccountsAdapter extends BaseAdapter {

        private Context context;
        private List<ThirdPartyWebsite> websites;

        public ShareAccountsAdapter(Context context) {
            this.context = context;
            websites = new ArrayList<ThirdPartyWebsite>();
        }

        public ShareAccountsAdapter(Context context, List<ThirdPartyWebsite> websites) {
            this.context = context;
            this.websites = websites;
        }

        public void refresh(List<ThirdPartyWebsite> websites) {
            if (websites != null) {
                this.websites = websites;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return websites.size();
        }

        @Override
        public Object getItem(int position) {
            return websites.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, so ids are not stable across data changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the holder stored in the view's tag, so findViewById runs only when a row
            // view is first inflated.
            Holder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.share_account_list_item, null);
                holder = new Holder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            ThirdPartyWebsite website = (ThirdPartyWebsite) getItem(position);
            // A bound site shows a line with the private credential's username when one exists,
            // then a line for the public binding when one exists. An unbound site shows a prompt
            // to tap and bind.
            if (website.hasCredentials()) {
                String msg = "";
                if (website.hasPrivateCredentials()) {
                    msg = "已" + "绑定账号" + ": " + website.getPrivateCredential().getUsername() + " \n";
                }
                if (website.hasPublicCredentials()) {
                    msg += "大" + "账号" + ": " + "已"+"绑定";
                }

                holder.title.setText(msg);
            } else {
                holder.title.setText("点击绑定账号");
            }

            // mutate gives this row its own drawable state, so the color filter and alpha set
            // below do not spread to other users of the same logo resource.
            Drawable drawable = getResources().getDrawable(website.getLogoResourceId()).mutate();

            // A disabled site has its logo darkened and its alpha set to 50 out of 255. Its title
            // is replaced with a fixed message, overriding any binding text set above.
            if (!website.isEnabled()) {
                drawable.setColorFilter(getResources().getColor(R.color.vallenix_background_color), PorterDuff.Mode.DARKEN);
                drawable.setAlpha(50);
                holder.title.setText("努力开发中...");
            }

            holder.imageView.setImageDrawable(drawable);
            return convertView;
        }

        private class Holder {
            public TextView title;
            public ImageView imageView;
        }
    }
}
