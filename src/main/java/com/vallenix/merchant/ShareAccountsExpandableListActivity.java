/*
 * Shows the merchant's third-party sharing websites as expandable groups, each listing its bound
 * accounts plus a trailing "action" row for binding a new one. onCreate builds the website list
 * from four parallel resource arrays and indexes it by key. Loading always runs as a chain:
 * loadWebsiteAvailabilities sets each site's enabled state and comment, then calls
 * loadShareAccounts, which rebuilds credentials and installs a fresh adapter. Binding goes through
 * ShareAccountBindDialog, which calls back onBind; create, update and delete each restart the
 * chain on success. websites and websiteMapping hold the same ThirdPartyWebsite objects, so
 * changes made through the map show up in the list.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenix.merchant.awesome.DrawableAwesome;
import com.vallenix.merchant.awesome.TextViewAwesome;
import com.vallenix.merchant.dialogs.ShareAccountBindDialog;
import com.vallenix.merchant.domain.Page;
import com.vallenix.merchant.domain.ShareAccount;
import com.vallenix.merchant.domain.ThirdPartyWebsite;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The activity is both the bind dialog's choice listener, handed over as a Serializable argument,
 * and the swipe-to-refresh listener.
 */
public class ShareAccountsExpandableListActivity extends BaseActivity implements ShareAccountBindDialog.OnChoiceMadeListener, SwipeRefreshLayout.OnRefreshListener
{
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Groups in resource-array order; mergeShareAccountsFromServer returns this same list, so
     * reassigning it in loadShareAccounts keeps the same instance.
     */
    private List<ThirdPartyWebsite> websites;
    private ExpandableListView listView;
    private ShareAccountsAdapter adapter;
    /**
     * Holds the most recently opened bind dialog; a successful create or update dismisses it, so
     * onBind is expected to come from this dialog.
     */
    private ShareAccountBindDialog bindDialog;
    /**
     * Website key to the same objects held in websites; rebuilt by toMap whenever websites is
     * reassigned.
     */
    private Map<String, ThirdPartyWebsite> websiteMapping;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_bind_accounts_expandable);

        // The four arrays are read in parallel by index, so names and availables need at least as
        // many entries as keys or the loop throws ArrayIndexOutOfBoundsException.
        String[] keys = this.getResources().getStringArray(R.array.third_party_website_keys);
        String[] websiteNames = this.getResources().getStringArray(R.array.third_party_website_names);
        TypedArray logos = this.getResources().obtainTypedArray(R.array.third_party_website_logos);
        String[] availables = this.getResources().getStringArray(R.array.third_party_website_availables);

        websites = new ArrayList<ThirdPartyWebsite>();
        for (int i = 0; i < keys.length; i++)
        {
            String key, name;
            key = keys[i];
            name = websiteNames[i];
            // Falls back to the placeholder when the logo entry has no resource id.
            int logoResourceId = logos.getResourceId(i, R.drawable.place_holder_small);
            // Each site starts with an empty credential list so the adapter can count children
            // before any server data arrives.
            websites.add(new ThirdPartyWebsite.Builder()
                    .setEnabled(StringUtils.yesNoToBool(availables[i]))
                    .setCredentials(new ArrayList<ThirdPartyWebsite.Credential>()).setKey(key)
                    .setName(name).setLogoResourceId(logoResourceId).build());
        }
        // The TypedArray must not be used after recycle, so it is recycled only once the loop has
        // read every logo.
        logos.recycle();
        websiteMapping = this.toMap(websites);


        // initView must run before loadWebsiteAvailabilities, because the load immediately uses
        // swipeRefreshLayout and, later, listView.
        initView();
        loadWebsiteAvailabilities();
        setTitle(R.string.bind_account);
    }

    public void initView()
    {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorScheme(R.color.vallenix_light_yellow, R.color.vallenix_light_red, R.color.vallenix_light_green, R.color.vallenix_light_blue);
        swipeRefreshLayout.setOnRefreshListener(this);

        listView = (ExpandableListView) findViewById(R.id.expandableList);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                // Returning false for a disabled site reports the click as unhandled;
                // isChildSelectable also blocks those rows.
                boolean result = true;
                ThirdPartyWebsite current = (ThirdPartyWebsite) adapter.getGroup(groupPosition);
                if (current.isEnabled())
                {
                    ThirdPartyWebsite.Credential credential = (ThirdPartyWebsite.Credential) adapter.getChild(groupPosition, childPosition);
                    // The action row opens the dialog with a copy of the site built without
                    // setCredentials, so the dialog starts a new binding.
                    if ("action".equalsIgnoreCase(credential.getId()))
                    {
                        ThirdPartyWebsite target = new ThirdPartyWebsite.Builder().setEnabled(current.isEnabled())
                                .setKey(current.getKey()).setLogo(current.getLogo()).setLogoResourceId(current.getLogoResourceId()).setName(current.getName()).build();
                        openBindDialog(target);
                    }

                    // A private credential opens the dialog with a copy carrying only that
                    // credential, so the dialog edits that one account.
                    if (credential.isPrivate())
                    {
                        List<ThirdPartyWebsite.Credential> credentials = new ArrayList<ThirdPartyWebsite.Credential>();
                        credentials.add(credential);
                        ThirdPartyWebsite target = new ThirdPartyWebsite.Builder().setEnabled(current.isEnabled())
                                .setKey(current.getKey()).setLogo(current.getLogo()).setLogoResourceId(current.getLogoResourceId()).setName(current.getName())
                                .setCredentials(credentials).build();
                        openBindDialog(target);
                    }
                } else
                {
                    result = false;
                }
                return result;
            }
        });

        // This first adapter shows groups with no children until loadShareAccounts replaces it
        // with one built on merged data.
        adapter = new ShareAccountsAdapter(this.getActivity(), websites);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Refresh is allowed only when the first child view's top is at or below the
                // list's top edge (an empty list counts as 0), so pulling down while scrolled
                // moves the list instead of reloading.
                int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ?
                        0 : listView.getChildAt(0).getTop();
                if (topRowVerticalPosition >= 0)
                {
                    swipeRefreshLayout.setEnabled(true);
                } else
                {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });
    }


    /**
     * Only the positive button deletes; id is the credential id taken from the child row's button
     * tag.
     */
    private void confirmDelete(final String id)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this.getActivity()).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                //do nothing
            }
        }).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                deleteShareAccount(id);
            }
        }).setTitle(R.string.msg_dialog_noctice)
                .setMessage(R.string.msg_confirm_delete_bind).create();
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The add item gets an icon but is hidden; only the done item is reachable, and it closes
        // the screen.
        MenuItem item = menu.findItem(R.id.action_new_vehicle);
        MenuItem doneItem = menu.findItem(R.id.action_done);
        item.setIcon(new DrawableAwesome.DrawableAwesomeBuilder(this, R.string.fa_plus).build());
        doneItem.setIcon(new DrawableAwesome.DrawableAwesomeBuilder(this, R.string.fa_check).build());
        item.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_done)
        {
            // overridePendingTransition has to follow finish directly to replace the default exit
            // animation with the slide.
            this.finish();
            overridePendingTransition(R.anim.abc_slide_in_top,
                    R.anim.abc_slide_out_bottom);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Disabled sites are ignored silently. The listener goes in through arguments as a
     * Serializable, while the website is set on the fragment through setWebsite.
     */
    private void openBindDialog(ThirdPartyWebsite website)
    {
        if (website.isEnabled())
        {
            bindDialog = new ShareAccountBindDialog();
            Bundle dialogArguments = new Bundle();
            dialogArguments.putSerializable("listener", this);
            bindDialog.setArguments(dialogArguments);
            bindDialog.setCancelable(true);
            bindDialog.setShowsDialog(true);
            bindDialog.setWebsite(website);
            bindDialog.show(getActivity().getSupportFragmentManager(), "bindDialog");
        }
    }

    /**
     * Returns this, so code inside the anonymous callbacks can reach the activity as in a
     * fragment.
     */
    private ShareAccountsExpandableListActivity getActivity()
    {
        return this;
    }

    @Override
    public void onBind(ShareAccount shareAccount)
    {
        // A site may hold at most one public account: a public account is rejected whenever the
        // last loaded credentials of that site already include a public one, with no request sent.
        if (websiteMapping.get(shareAccount.getWebsite()).hasPublicCredentials() && shareAccount.isPublic())
        {
            Guard.showMessage(this, R.string.error_limit_one_public_share_account);
        } else
        {
            createOrUpdateShareAccount(shareAccount);
        }
    }

    private void deleteShareAccount(String id)
    {
        // Modal progress shown for the request and dismissed in both success and failure.
        final ProgressDialog dialog = new ProgressDialog(getActivity(), 0);
        dialog.setMessage(getString(R.string.deleting));
        dialog.show();
        getMerchantService().deleteShareAccount(new ShareAccount(id), new retrofit.Callback<Object>()
        {
            @Override
            public void success(Object object, Response response)
            {
                dialog.dismiss();
                Toast.makeText(getActivity(), getString(R.string.delete_success), Toast.LENGTH_LONG).show();
                // A successful delete restarts the whole reload chain, so counts and availability
                // are refreshed together.
                loadWebsiteAvailabilities();
            }

            @Override
            public void failure(RetrofitError error)
            {
                dialog.dismiss();
                Guard.handleError(getActivity(), error);
            }
        });
    }

    private void createOrUpdateShareAccount(final ShareAccount shareAccount)
    {
        final ProgressDialog dialog = new ProgressDialog(getActivity(), 0);
        dialog.setMessage(getString(R.string.msg_bind_account_verifing));
        dialog.show();

        // A non-empty id means the account already exists (for example, one opened from a private
        // credential row), so it is updated; otherwise it is created.
        if (StringUtils.hasText(shareAccount.getId()))
        {
            getMerchantService().updateShareAccount(shareAccount, new retrofit.Callback<ShareAccount>()
            {
                @Override
                public void success(ShareAccount shareAccounts, Response response)
                {
                    dialog.dismiss();
                    // The bind dialog is closed only on success, so after a failure it stays open
                    // with the user's input.
                    bindDialog.dismiss();
                    Toast.makeText(getActivity(), getString(R.string.bind_success), Toast.LENGTH_LONG).show();
                    loadWebsiteAvailabilities();
                }

                @Override
                public void failure(RetrofitError error)
                {
                    dialog.dismiss();
                    Guard.handleError(getActivity(), error);
                }
            });
        } else
        {
            getMerchantService().createShareAccount(shareAccount, new retrofit.Callback<ShareAccount>()
            {
                @Override
                public void success(ShareAccount shareAccounts, Response response)
                {
                    dialog.dismiss();
                    bindDialog.dismiss();
                    Toast.makeText(getActivity(), getString(R.string.bind_success), Toast.LENGTH_LONG).show();
                    loadWebsiteAvailabilities();
                }

                @Override
                public void failure(RetrofitError error)
                {
                    dialog.dismiss();
                    Guard.handleError(getActivity(), error);
                }
            });
        }

    }

    /**
     * Second step of the reload chain; on success it merges server accounts into the existing site
     * objects and installs a new adapter over them.
     */
    private void loadShareAccounts()
    {
        swipeRefreshLayout.setRefreshing(true);
        getMerchantService().findShareAccounts(new retrofit.Callback<Page<ShareAccount>>()
        {
            @Override
            public void success(Page<ShareAccount> page, Response response)
            {
                swipeRefreshLayout.setRefreshing(false);
                // The merge mutates and returns the same list, and the map is rebuilt to keep it
                // in step with websites.
                websites = mergeShareAccountsFromServer(page.getItems());
                websiteMapping = toMap(websites);
                listView.setAdapter(new ShareAccountsAdapter(getActivity(), websites));
            }

            @Override
            public void failure(RetrofitError error)
            {
                swipeRefreshLayout.setRefreshing(false);
                Guard.handleError(getActivity(), error);
            }
        });
    }

    /**
     * First step of the reload chain: the server's "result" list marks each known site available
     * or not and supplies the comment shown for unavailable ones.
     */
    private void loadWebsiteAvailabilities()
    {
        swipeRefreshLayout.setRefreshing(true);
        getMerchantService().retrieveShareAvailabilities(new retrofit.Callback<Map<String, List<ShareAccount>>>()
        {
            @Override
            public void success(Map<String, List<ShareAccount>> availabilityMap, Response response)
            {
                swipeRefreshLayout.setRefreshing(false);
                List<ShareAccount> availabilites = availabilityMap.get("result");
                for (ShareAccount shareAccount : availabilites)
                {
                    String websiteKey = shareAccount.getWebsite();
                    ThirdPartyWebsite website = websiteMapping.get(websiteKey);
                    // Entries whose website key is not among the resource keys are skipped.
                    if (website != null)
                    {
                        website.setEnabled(shareAccount.isAvailable());
                        website.setComment(shareAccount.getComment());
                        websiteMapping.put(websiteKey, website);
                    }
                }
                // Accounts are loaded only after availability has been applied, so the refresh
                // indicator is turned on again for the second request.
                loadShareAccounts();
            }

            @Override
            public void failure(RetrofitError error)
            {
                swipeRefreshLayout.setRefreshing(false);
                // Accounts are still loaded after an availability failure, so sites keep the
                // availability read from resources.
                loadShareAccounts();
                Guard.handleError(getActivity(), error);
            }
        });
    }

    /**
     * Keys the sites by getKey; with duplicate keys the later site wins.
     */
    private Map<String, ThirdPartyWebsite> toMap(List<ThirdPartyWebsite> websites)
    {
        Map<String, ThirdPartyWebsite> websiteMap = new HashMap<String, ThirdPartyWebsite>();
        for (ThirdPartyWebsite website : websites)
        {
            websiteMap.put(website.getKey(), website);
        }
        return websiteMap;
    }

    /**
     * Resets each site's credentials, adds the server accounts to their sites, then appends one
     * "action" row per site. The action row must come last: getGroupView subtracts one from the
     * count for it. For example, a site with 2 server accounts gets 3 children and a title of
     * "Name(2)".
     */
    private List<ThirdPartyWebsite> mergeShareAccountsFromServer(List<ShareAccount> shareAccounts)
    {
        for (ThirdPartyWebsite w : websites)
        {
            w.setCredentials(null);
        }
        for (ShareAccount account : shareAccounts)
        {
            String websiteKey = account.getWebsite();
            ThirdPartyWebsite website = websiteMapping.get(websiteKey);
            if (website != null)
            {
                // Accounts for unknown website keys are dropped.
                website.addCredential(ThirdPartyWebsite.Credential.create(account.getId(), account.getUsername(), account.getPassword(), account.getAccountType()));
                websiteMapping.put(websiteKey, website);
            }
        }
        for (ThirdPartyWebsite w : websites)
        {
            // Appended after the real accounts so it is always each group's last child, which
            // getChildView renders as the add-account row.
            w.addCredential(ThirdPartyWebsite.Credential.create("action", null, null, null));
        }

        return websites;
    }

    @Override
    public void onRefresh()
    {
        loadWebsiteAvailabilities();
    }


    /**
     * Reads directly from the list passed in, so changes to those site objects show on the next
     * redraw; the adapter is its own click listener for both row buttons.
     */
    private class ShareAccountsAdapter extends BaseExpandableListAdapter implements View.OnClickListener, Serializable
    {
        private Context context;
        private List<ThirdPartyWebsite> websites;


        public ShareAccountsAdapter(Context context)
        {
            this.context = context;
            websites = new ArrayList<ThirdPartyWebsite>();
        }

        public ShareAccountsAdapter(Context context, List<ThirdPartyWebsite> websites)
        {
            this.context = context;
            this.websites = websites;
        }

        @Override
        public int getGroupCount()
        {
            return websites.size();
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            // Assumes every site's credentials are non-null, which onCreate and
            // mergeShareAccountsFromServer both provide.
            return websites.get(groupPosition).getCredentials().size();
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return websites.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            return websites.get(groupPosition).getCredentials().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // Ids repeat across groups (group 0 child 1 and group 1 child 0 both give 1), and
            // hasStableIds reports false.
            return groupPosition + childPosition;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            Holder holder;
            if (convertView == null)
            {
                // A new row caches its views in a Holder stored as the tag, and its button sends
                // clicks to this adapter.
                convertView = LayoutInflater.from(context).inflate(R.layout.share_account_expandable_list_group, null);
                holder = new Holder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.button = (Button) convertView.findViewById(R.id.expandButton);
                holder.button.setOnClickListener(this);
                convertView.setTag(holder);
            } else
            {
                holder = (Holder) convertView.getTag();
            }
            ThirdPartyWebsite website = (ThirdPartyWebsite) getGroup(groupPosition);

            // The button's tag is a copy without credentials, so clicking it in onClick opens the
            // bind dialog for a new account on this site.
            ThirdPartyWebsite target = new ThirdPartyWebsite.Builder().setEnabled(website.isEnabled())
                    .setKey(website.getKey()).setLogo(website.getLogo()).setLogoResourceId(website.getLogoResourceId()).setName(website.getName()).build();
            holder.button.setTag(target);

            if (isExpanded)
            {
                holder.button.setText(R.string.fa_chevron_up);
            } else
            {
                holder.button.setText(R.string.fa_chevron_down);
            }
            // the last credential is the "add account" action row, not a real account
            int size = website.getCredentials().size() - 1;
            // Clamps to 0 in case a site has no children at all.
            if (size < 0) size = 0;
            holder.title.setText(website.getName() + "(" + size + ")");

            // mutate gives this row its own drawable state, so the color filter and alpha below do
            // not carry over to other uses of the same logo resource.
            Drawable drawable = getResources().getDrawable(website.getLogoResourceId()).mutate();
            holder.button.setVisibility(View.VISIBLE);
            // An unavailable site is shown with a dimmed logo (alpha 50 of 255), its server
            // comment instead of name and count, and no button.
            if (!website.isEnabled())
            {
                drawable.setColorFilter(getResources().getColor(R.color.vallenix_background_color), PorterDuff.Mode.DARKEN);
                drawable.setAlpha(50);
                holder.title.setText(website.getComment());
                holder.button.setVisibility(View.GONE);
            }
            holder.imageView.setImageDrawable(drawable);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            View view;
            ThirdPartyWebsite.Credential credential = (ThirdPartyWebsite.Credential) getChild(groupPosition, childPosition);
            final ThirdPartyWebsite website = (ThirdPartyWebsite) getGroup(groupPosition);

            // The action row is built new on every call rather than recycled, with a fixed 40dp
            // height and a plus icon before a label built around the website name.
            if ("action".equalsIgnoreCase(credential.getId()))
            {
                TextViewAwesome awesome = new TextViewAwesome(context);
                view = awesome;
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0F, getResources().getDisplayMetrics());
                awesome.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
                awesome.setGravity(Gravity.CENTER);
                awesome.setText(context.getString(R.string.fa_plus) + "  绑定" + website.getName() + "新账号");
            } else
            {
                // A recycled action row has no ChildHolder tag, so it is dropped here to avoid a
                // ClassCastException on getTag.
                if (convertView != null && convertView instanceof TextViewAwesome)
                {
                    convertView = null;
                }
                ChildHolder holder;
                if (convertView == null)
                {
                    convertView = LayoutInflater.from(context).inflate(R.layout.share_account_expandable_list_child, null);
                    holder = new ChildHolder();
                    holder.iconView = (TextView) convertView.findViewById(R.id.accountIcon);
                    holder.title = (TextView) convertView.findViewById(R.id.title);
                    holder.button = (Button) convertView.findViewById(R.id.actionButton);
                    holder.button.setOnClickListener(this);
                    convertView.setTag(holder);
                } else
                {
                    holder = (ChildHolder) convertView.getTag();
                }
                // The credential id on the button is what onClick passes to confirmDelete.
                holder.button.setTag(credential.getId());


                // Private accounts show their username; any other account shows the fixed
                // public-account label.
                if (credential.isPrivate())
                {
                    holder.title.setText(credential.getUsername());
                } else
                {
                    holder.title.setText(context.getResources().getString(R.string.public_share_account));
                }
                view = convertView;
            }
            return view;
        }

        /**
         * Children of unavailable sites cannot be selected, matching the false result of
         * onChildClick.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            ThirdPartyWebsite website = (ThirdPartyWebsite) getGroup(groupPosition);
            return website.isEnabled();
        }

        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.actionButton)
            {
                confirmDelete(String.valueOf(v.getTag()));
            }
            if (v.getId() == R.id.expandButton)
            {
                openBindDialog((ThirdPartyWebsite) v.getTag());
            }
        }
    }

    /**
     * Caches the group row's views in the row's tag so recycled rows skip findViewById.
     */
    private class Holder
    {
        public TextView title;
        public ImageView imageView;
        public Button button;
    }

    /**
     * Caches the account row's views; iconView is looked up but never written here.
     */
    private class ChildHolder
    {
        public TextView title;
        public TextView iconView;
        public Button button;
    }
}
