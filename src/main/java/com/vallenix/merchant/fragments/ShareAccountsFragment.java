/*
 * Shows a fixed list of third-party websites built from resource arrays, and lets the merchant
 * bind or delete share-account credentials for each one through the remote merchant service.
 * onCreate builds the ThirdPartyWebsite list from four parallel arrays and a key map. Once the
 * view exists, loadShareAccounts fetches the server's accounts, attaches them as credentials to
 * matching websites and refreshes the adapter. A tap on an enabled row opens the bind dialog; a
 * long press offers to delete an existing credential or else opens the same dialog. The dialog
 * callbacks create, update or delete an account, and each successful write reloads the list.
 * websites and websiteMapping hold the same objects, so credentials added through the map appear
 * in the list.
 */
package com.vallenix.merchant.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenix.merchant.R;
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

public class ShareAccountsFragment extends BaseFragment implements AdapterView.OnItemClickListener, ShareAccountOpsDialog.OnChoiceMadeListener, ShareAccountBindDialog.OnChoiceMadeListener {

    /**
     * Dismissed by onBindPrivate and onBindPublic, so it must be non-null whenever those callbacks
     * arrive.
     */
    private ShareAccountOpsDialog dialog;
    /**
     * Created on the first openBindDialog call and reused afterwards; each open sets the website
     * it shows.
     */
    private ShareAccountBindDialog bindDialog;
    private List<ThirdPartyWebsite> websites;
    private ShareAccountsAdapter adapter;
    private ListView listView;
    /**
     * Keyed by website key; if a key repeats, the later website wins.
     */
    private Map<String, ThirdPartyWebsite> websiteMapping;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The four arrays are read in parallel by index, so names, logos and availables need at
        // least as many entries as keys, or indexing throws.
        String[] keys = getResources().getStringArray(R.array.third_party_website_keys);
        String[] websiteNames = getResources().getStringArray(R.array.third_party_website_names);
        TypedArray logos = getResources().obtainTypedArray(R.array.third_party_website_logos);
        String[] availables = getResources().getStringArray(R.array.third_party_website_availables);

        websites = new ArrayList<ThirdPartyWebsite>();

        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String name = websiteNames[i];
            // A missing logo entry falls back to place_holder_small.
            int logoResourceId = logos.getResourceId(i, R.drawable.place_holder_small);
            // yesNoToBool turns the availability string into the enabled flag; disabled websites
            // are drawn dimmed and ignore taps and long presses.
            websites.add(new ThirdPartyWebsite.Builder()
                    .setEnabled(StringUtils.yesNoToBool(availables[i]))
                    .setKey(key).setName(name).setLogoResourceId(logoResourceId).build());
        }
        // Recycled after every id has been read; the ids are plain ints and stay valid afterwards.
        logos.recycle();

        //create mapping for faster retrieve
        websiteMapping = toMap(websites);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);//load share accounts
        // Loading starts here rather than in onCreate because the success callback refreshes the
        // adapter, which is only created in onCreateView.
        loadShareAccounts();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        listView = (ListView) inflater.inflate(R.layout.fragment_bind_accounts, container, false);
        listView.setOnItemClickListener(this);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                final ThirdPartyWebsite current = (ThirdPartyWebsite)adapterView.getItemAtPosition(i);
                if(current.isEnabled()) {
                    final String cid = current.getCredentialId();
                    // With a credential id that has text, the long press asks for confirmation and
                    // deletes that credential; without one it opens the bind dialog, as a tap
                    // does.
                    if(StringUtils.hasText(cid)) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // cid is captured when the dialog is built, so OK deletes
                                        // the id seen at press time even if a reload runs in
                                        // between.
                                        deleteShareAccount(cid);
                                    }
                                })
                                .setTitle(R.string.msg_dialog_noctice)
                                .setMessage(R.string.msg_confirm_delete_bind)
                                .create();

                        alertDialog.show();
                    }
                    else {
                        openBindDialog(current);
                    }
                }

                // Returning true consumes the long press so no click follows, even for disabled
                // rows.
                return true;
            }
        });

        // The adapter starts with the list built in onCreate; loadShareAccounts later passes the
        // same list back through refresh.
        adapter = new ShareAccountsAdapter(getActivity(), websites);

        listView.setAdapter(adapter);
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        ThirdPartyWebsite current = (ThirdPartyWebsite) adapterView.getItemAtPosition(i);
        if(current.isEnabled()) {
            //open dialog
            openBindDialog(current);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);

        MenuItem item = menu.findItem(R.id.action_new_vehicle);
        MenuItem doneItem = menu.findItem(R.id.action_done);

        item.setIcon(new DrawableAwesome.DrawableAwesomeBuilder(getActivity(), R.string.fa_plus).build());
        doneItem.setIcon(new DrawableAwesome.DrawableAwesomeBuilder(getActivity(), R.string.fa_check).build());
        // Only the add item is hidden; the done item keeps the visibility it has in the menu
        // resource.
        item.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBindPrivate(ThirdPartyWebsite website) {
        dialog.dismiss();
        if(website.hasPrivateCredentials()) {
            deleteShareAccount(website.getPrivateCredential().getId());
        }
        else {
            openBindDialog(website);
        }
    }

    private void openBindDialog(ThirdPartyWebsite website) {
        if(bindDialog == null) {
            bindDialog = new ShareAccountBindDialog();
            bindDialog.setListener(this);
            bindDialog.setCancelable(true);
            bindDialog.setShowsDialog(true);
        }

        // The website is set before every show, so a reused dialog reflects the row just chosen.
        bindDialog.setWebsite(website);
        bindDialog.show(getActivity().getSupportFragmentManager(), "bindDialog");
    }

    @Override
    public void onBind(ShareAccount shareAccount) {
        // The ShareAccount comes from the bind dialog; createOrUpdateShareAccount chooses between
        // create and update by its id.
        bindDialog.dismiss();
        createOrUpdateShareAccount(shareAccount);
    }

    @Override
    public void onBindPublic(ThirdPartyWebsite website) {
        // Also a toggle: an existing public credential is deleted; otherwise a new account is
        // built from the website key and the type "public" and then created.
        if(website.hasPublicCredentials()) {
            deleteShareAccount(website.getPublicCredential().getId());
        }
        else {
            // create it
            createOrUpdateShareAccount(new ShareAccount(website.getKey(), "public"));
        }
        dialog.dismiss();
    }


    private void deleteShareAccount(String id) {
        // This local progress dialog shadows the dialog field, so the callbacks close only this
        // one.
        final ProgressDialog dialog = new ProgressDialog(getActivity(), 0);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();

        // The request carries a ShareAccount built from the id alone. On success the list is
        // reloaded from the server rather than edited locally.
        getMerchantService().deleteShareAccount(new ShareAccount(id), new Callback<Object>() {
            @Override
            public void success(Object object, Response response) {
                dialog.dismiss();
                Toast.makeText(getActivity(), getString(R.string.delete_success), Toast.LENGTH_LONG).show();
                loadShareAccounts();
            }

            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();
                // On failure the list is left as it was and Guard.handleError reports the error.
                Guard.handleError(getActivity(), error);
            }
        });
    }

    private void createOrUpdateShareAccount(ShareAccount shareAccount) {
        final ProgressDialog dialog = new ProgressDialog(getActivity(), 0);
        dialog.setMessage(getString(R.string.sending));
        dialog.show();

        // An id with text means an existing record, so it is updated; otherwise a new one is
        // created. Both paths ignore the returned ShareAccount and reload the whole list.
        if(StringUtils.hasText(shareAccount.getId())) {
            getMerchantService().updateShareAccount(shareAccount, new Callback<ShareAccount>() {
                @Override
                public void success(ShareAccount shareAccounts, Response response) {
                    dialog.dismiss();
                    Toast.makeText(getActivity(), getString(R.string.bind_success), Toast.LENGTH_LONG).show();
                    //refresh data
                    loadShareAccounts();
                }

                @Override
                public void failure(RetrofitError error) {
                    dialog.dismiss();
                    Guard.handleError(getActivity(), error);
                }
            });
        }
        else {
            getMerchantService().createShareAccount(shareAccount, new Callback<ShareAccount>() {
                @Override
                public void success(ShareAccount shareAccounts, Response response) {
                    dialog.dismiss();
                    Toast.makeText(getActivity(), getString(R.string.bind_success), Toast.LENGTH_LONG).show();
                    //refresh data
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

    /**
     * Runs without a progress dialog; on failure the rows keep their previous credentials.
     */
    private void loadShareAccounts() {
        getMerchantService().findShareAccounts(new Callback<Page<ShareAccount>>() {
            @Override
            public void success(Page<ShareAccount> shareAccounts, Response response) {
                // The returned list is the same websites instance with new credentials attached,
                // so refresh mainly triggers notifyDataSetChanged.
                websites = mergeShareAccountsFromServer(shareAccounts.getItems());
                websiteMapping = toMap(websites);

                adapter.refresh(websites);
            }

            @Override
            public void failure(RetrofitError error) {
                Guard.handleError(getActivity(), error);
            }
        });
    }


    /**
     * A later website with the same key replaces an earlier one; an empty list gives an empty map.
     */
    private Map<String, ThirdPartyWebsite> toMap(List<ThirdPartyWebsite> websites) {
        Map<String, ThirdPartyWebsite> websiteMap = new HashMap<String, ThirdPartyWebsite>();
        for(ThirdPartyWebsite website :websites) {
            websiteMap.put(website.getKey(), website);
        }
        return websiteMap;
    }


    /**
     * share accounts from server will overriding local items
     */
    private List<ThirdPartyWebsite> mergeShareAccountsFromServer(List<ShareAccount> shareAccounts) {

        // All credentials are cleared first, so the server response becomes the whole truth: an
        // account deleted on the server disappears locally.
        for(ThirdPartyWebsite website :websites) {
            website.setCredentials(null);
        }

        // Accounts whose website key matches no entry from the resource arrays are skipped. Every
        // matching account is added, so a site with one private and one public account gets both
        // credentials.
        for(ShareAccount account: shareAccounts) {
            String websiteKey = account.getWebsite();
            ThirdPartyWebsite website = websiteMapping.get(websiteKey);
            if(website != null) {
                ThirdPartyWebsite.Credential credential = ThirdPartyWebsite.Credential.create(account.getId(),
                        account.getUsername(), account.getPassword(), account.getAccountType());

                website.addCredential(credential);
                // Puts the same object back under the same key, so the map's contents do not
                // change.
                websiteMapping.put(websiteKey, website);
            }
        }

        return websites;
    }



    private class ShareAccountsAdapter extends BaseAdapter {

        private Context context;
        private List<ThirdPartyWebsite> websites;

        public ShareAccountsAdapter(Context context) {
            this.context = context;
            this.websites = new ArrayList<ThirdPartyWebsite>();
        }

        public ShareAccountsAdapter(Context context, List<ThirdPartyWebsite> websites) {
            this.context = context;
            this.websites = websites;
        }

        /**
         * A null list is ignored and the current rows stay.
         */
        public void refresh(List<ThirdPartyWebsite> websites) {
            if(websites != null) {
                this.websites = websites;
                this.notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return websites.size();
        }

        @Override
        public Object getItem(int i) {
            return websites.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position is used as the id, so ids do not stay stable across a refresh.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;

            // A new row is inflated and its Holder stored as the tag; a recycled row reuses its
            // Holder and skips findViewById.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.share_account_list_item, null);
                holder = new Holder();
                holder.imageView = (ImageView)view.findViewById(R.id.imageView);
                holder.title = (TextView)view.findViewById(R.id.title);
                view.setTag(holder);
            }
            else {
                holder = (Holder)view.getTag();
            }

            ThirdPartyWebsite website = (ThirdPartyWebsite)getItem(i);
            // With both credential kinds the text has two lines: the private username, then the
            // public status. With no credentials a prompt to bind is shown instead.
            if(website.hasCredentials()) {
                String msg = "";
                if(website.hasPrivateCredentials()) {
                    msg = "已绑定账号: " + website.getPrivateCredential().getUsername() + " \n";
                }

                if(website.hasPublicCredentials()) {
                    // When both credential kinds exist, this text follows the private-account
                    // text.
                    msg += "大账号: 已绑定";
                }

                holder.title.setText(msg);
            }
            else {
                holder.title.setText("点击绑定账号");
            }

            // mutate() gives this drawable its own state, so the filter and alpha applied to a
            // disabled site do not leak into other drawables loaded from the same resource.
            Drawable drawable = getResources().getDrawable(website.getLogoResourceId()).mutate();
            if(!website.isEnabled()) {
                drawable.setColorFilter(getResources().getColor(R.color.vallenix_background_color), PorterDuff.Mode.DARKEN);
                drawable.setAlpha(50);
                // For a disabled site this fixed text replaces any credential text, and the logo
                // is darkened and drawn at alpha 50 of 255.
                holder.title.setText("努力开发中...");
            }

            holder.imageView.setImageDrawable(drawable);
            return view;
        }

    }

    /**
     * Caches a row's views in its tag so getView can skip findViewById on recycled rows.
     */
    private class Holder {
        public ImageView imageView;
        public TextView title;
    }
}
