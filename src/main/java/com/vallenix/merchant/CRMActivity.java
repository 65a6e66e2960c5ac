/*
 * Shows the merchant's customer contacts as a paged list that can be narrowed by a search query,
 * with buttons on each row to text or dial the contact. The fields currentPage and keywords hold
 * the shared state. Submitting a query or collapsing the search view resets the page to 0, and the
 * footer button advances it, with keywords deciding whether search or loadContacts runs. Both
 * requests ask for 20 rows. A response for page 0 replaces the adapter's list and any later page
 * is appended. The footer then shows whether more rows remain, and tapping a row opens that
 * contact's details.
 */
package com.vallenix.merchant;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.vallenix.merchant.awesome.DrawableAwesome;
import com.vallenix.merchant.domain.CRMContact;
import com.vallenix.merchant.domain.Page;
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

public class CRMActivity extends BaseActivity {

    /**
     * Holds the rows shown in listView and is filled only from the two request callbacks.
     */
    private CRMContactsAdapter adapter;

    /**
     * The current query. With text, the footer pages through search results; otherwise it pages
     * through the plain list. It is set on submit and cleared to "" when the search view
     * collapses.
     */
    private String keywords;
    private ListView listView;
    private Button loadButton;
    /**
     * Zero-based page sent as "page". It moves up before each "load more" and back down if that
     * request fails.
     */
    private int currentPage = 0;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.crm, menu);

        MenuItem menuItem = menu.findItem(R.id.action_search);
        // The search icon is drawn by DrawableAwesomeBuilder from a string resource instead of an
        // image file.
        Drawable icon = new DrawableAwesome.DrawableAwesomeBuilder(this, R.string.fa_search).build();
        menuItem.setIcon(icon);

        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing the search returns to the plain list from page 0, so the response
                // replaces the search results.
                currentPage = 0;
                keywords = "";
                loadContacts();

                return true;
            }
        });

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("搜索(姓或者手机号码)");
        searchView.setSubmitButtonEnabled(false);

        // give the search text field a white background
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);

        if (searchPlate != null) {
            int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView textView = (TextView) searchPlate.findViewById(searchTextId);
            if (textView != null) {
                textView.setBackgroundColor(getResources().getColor(R.color.vallenix_white));
            }
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The page is reset so the response, being page 0, replaces the list. Returning
                // false lets the SearchView also carry out its default action for the submitted
                // query.
                currentPage = 0;
                keywords = query;
                search(keywords);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm);

        listView = (ListView) findViewById(R.id.contact_list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The clicked row's CRMContact is passed on by its id only, as the "customerId"
                // extra.
                CRMContact contact = (CRMContact) parent.getItemAtPosition(position);

                Intent intent = new Intent(getContext(), CRMContactDetailsActivity.class);
                intent.putExtra("customerId", contact.getId());

                startActivity(intent);
            }
        });

        //add load button as footer
        View footer = getLayoutInflater().inflate(R.layout.list_footer, null, false);
        loadButton = (Button) footer.findViewById(R.id.load_btn);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page advances before the request and goes back if it fails. Whether keywords
                // has text decides between paging the search results and paging the plain list.
                currentPage++;
                if (StringUtils.hasText(keywords)) {
                    search(keywords);
                } else {
                    loadContacts();
                }
            }
        });
        // The footer button stays hidden until the first response has filled the list.
        loadButton.setVisibility(View.GONE);
        listView.addFooterView(footer);

        // The adapter starts with an empty list, and loadContacts below fills page 0.
        List<CRMContact> contacts = new ArrayList<>();
        adapter = new CRMContactsAdapter(getContext(), contacts);
        listView.setAdapter(adapter);

        loadContacts();
    }

    private void search(String searchText) {
        final ProgressDialog dialog = new ProgressDialog(getContext(), 0);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();

        Map<String, String> params = new HashMap<String, String>();
        // Sends the page number and a fixed size of 20, plus the query as searchString.
        params.put("page", "" + currentPage);
        params.put("size", "" + 20);
        params.put("searchString", searchText);

        getMerchantService().searchCRMContacts(params, new Callback<Page<CRMContact>>() {
            @Override
            public void success(Page<CRMContact> contacts, Response response) {
                dialog.dismiss();

                // The branch uses the page number the response reports, not currentPage: page 0
                // replaces the rows, and any other page is added to the end.
                if (contacts.getPage() == 0) {
                    adapter.refresh(contacts.getItems());
                } else {
                    adapter.append(contacts.getItems());
                }

                loadButton.setVisibility(View.VISIBLE);

                try {
                    // Example: after two pages the adapter holds 40 rows. If contacts.getCount()
                    // is 45, the button says "load more"; once 45 rows are shown it is disabled
                    // and says "no more".
                    if (adapter.getCount() < contacts.getCount()) {
                        loadButton.setEnabled(true);
                        loadButton.setText(R.string.load_more);
                    } else {
                        loadButton.setEnabled(false);
                        loadButton.setText(R.string.no_more);
                    }
                } catch (Exception e) {
                    // Any exception while updating the button is reported to analytics instead of
                    // being rethrown.
                    MobclickAgent.reportError(getContext(), e);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();
                // A failed "load more" is asked for again on the next tap.
                if (currentPage > 0) {
                    currentPage--;
                }
                Guard.handleError(getContext(), error);
            }
        });
    }

    private void loadContacts() {
        final ProgressDialog dialog = new ProgressDialog(getContext(), 0);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();

        Map<String, String> params = new HashMap<String, String>();
        params.put("page", "" + currentPage);
        params.put("size", "" + 20);

        // Same flow as search, without searchString and through retrieveCRMContacts.
        getMerchantService().retrieveCRMContacts(params, new Callback<Page<CRMContact>>() {

            @Override
            public void success(Page<CRMContact> contacts, Response response) {
                dialog.dismiss();

                if (contacts.getPage() == 0) {
                    adapter.refresh(contacts.getItems());
                } else {
                    adapter.append(contacts.getItems());
                }

                loadButton.setVisibility(View.VISIBLE);

                try {
                    if (adapter.getCount() < contacts.getCount()) {
                        loadButton.setEnabled(true);
                        loadButton.setText(R.string.load_more);
                    } else {
                        loadButton.setEnabled(false);
                        loadButton.setText(R.string.no_more);
                    }
                } catch (Exception e) {
                    MobclickAgent.reportError(getContext(), e);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();
                // A failed "load more" is asked for again on the next tap.
                if (currentPage > 0) {
                    currentPage--;
                }
                Guard.handleError(getContext(), error);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Backs listView with a list of CRMContact. It also handles the text and call buttons of every
     * row, reading the phone number from the clicked button's tag.
     */
    private class CRMContactsAdapter extends BaseAdapter implements View.OnClickListener {

        private Context context;
        private List<CRMContact> contacts;

        public CRMContactsAdapter(Context context, List<CRMContact> contacts) {
            this.context = context;
            this.contacts = contacts;
        }

        /**
         * A null list is ignored. Otherwise the given list itself becomes the adapter's list, with
         * no copy made, and later appends add to that same list.
         */
        public void refresh(List<CRMContact> contacts) {
            if (contacts != null) {
                this.contacts = contacts;

                this.notifyDataSetChanged();
            }
        }

        @Override
        public boolean isEmpty() {
            // Counts a null list as empty as well.
            return contacts == null || super.isEmpty();
        }

        public void append(List<CRMContact> contacts) {
            if (contacts != null) {
                // If the list is null, a new one is created first, so appending still works.
                if (this.contacts == null) {
                    this.contacts = new ArrayList<CRMContact>();
                }
                this.contacts.addAll(contacts);

                this.notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row's position doubles as its id, because contacts carry no id through the
            // adapter here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                // Views are inflated and wired only when no recycled row is given. Both buttons
                // get this adapter as their click listener once, and the Holder saves repeat view
                // lookups.
                convertView = LayoutInflater.from(context).inflate(R.layout.crm_contact_list_item, null);
                holder = new Holder();

                holder.nameTxt = (TextView) convertView.findViewById(R.id.contact_name_txt);
                holder.typeTxt = (TextView) convertView.findViewById(R.id.contact_type_txt);
                holder.textBtn = (Button) convertView.findViewById(R.id.send_text_btn);
                holder.callBtn = (Button) convertView.findViewById(R.id.call_btn);

                holder.textBtn.setOnClickListener(this);
                holder.callBtn.setOnClickListener(this);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            CRMContact contact = (CRMContact) this.getItem(position);
            // The tags are set on every bind, so a recycled row's buttons always hold the mobile
            // number of the contact now shown.
            holder.textBtn.setTag(contact.getMobile());
            holder.callBtn.setTag(contact.getMobile());
            // Merchant contacts get the merchant background and label "商家"; everyone else gets the
            // personal background and label "个人".
            if (contact.isMerchant()) {
                holder.typeTxt.setBackgroundResource(R.drawable.round_corner_background_crm_merchant);
                holder.typeTxt.setText("商家");
            } else {
                holder.typeTxt.setBackgroundResource(R.drawable.round_corner_background_crm_personal);
                holder.typeTxt.setText("个人");
            }

            // The sex is trimmed before comparing, so "男" with spaces around it still maps to
            // "先生". Any other value gets "女士", which is appended directly after the name.
            String s = "男".equals(contact.getSex().trim()) ? "先生" : "女士";
            holder.nameTxt.setText(contact.getName() + s);

            return convertView;
        }

        @Override
        public void onClick(View v) {

            // The tag holds the mobile number that getView set for this row.
            String mobile = (String) v.getTag();

            switch (v.getId()) {
                case R.id.send_text_btn:
                    MobclickAgent.onEvent(getApplicationContext(), "CustomerMsg");
                    // Opens a messaging app addressed to the number through an smsto: URI and the
                    // "address" extra, after logging the "CustomerMsg" event.
                    Uri uri = Uri.parse("smsto:" + mobile);
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW, uri);
                    smsIntent.putExtra("address", mobile);
                    startActivity(smsIntent);
                    break;

                case R.id.call_btn:
                    MobclickAgent.onEvent(getApplicationContext(), "CustomerCall");
                    // ACTION_DIAL only opens the dialer with the number filled in; the call is not
                    // placed. The "CustomerCall" event is logged first.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile));
                    startActivity(intent);
                    break;
            }
        }

        /**
         * Caches a row's views in the row's tag, so getView looks them up only once per inflated
         * row.
         */
        private class Holder {
            public TextView nameTxt;
            public TextView typeTxt;
            public Button textBtn;
            public Button callBtn;
        }
    }
}
