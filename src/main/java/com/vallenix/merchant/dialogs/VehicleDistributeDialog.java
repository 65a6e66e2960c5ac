/*
 * Lets the user choose which of the merchant's share accounts should receive a vehicle, then
 * submits that choice. onCreateView builds a map from website key to display name out of two
 * resource arrays, inflates the layout and starts loading the accounts. The load callback drops
 * accounts whose website is not in the map, marks the rest selected and installs the inner
 * adapter. Each row's switch writes its state back into the ShareAccount objects the adapter
 * holds, and the distribute button sends the selected ids from the adapter together with
 * vehicleId. The listener is told only after a successful submission.
 */
package com.vallenix.merchant.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenix.merchant.R;
import com.vallenix.merchant.domain.ApiListResult;
import com.vallenix.merchant.domain.DistributionRequest;
import com.vallenix.merchant.domain.Page;
import com.vallenix.merchant.domain.ShareAccount;
import com.vallenix.merchant.utils.CollectionUtils;
import com.vallenix.merchant.utils.Guard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VehicleDistributeDialog extends KancheDialogFragment implements Button.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private Button distributeButton;
    /**
     * Copied into the request as-is, so it has to be set before the distribute button is pressed.
     */
    private String vehicleId;
    /**
     * Stays null until a load returns at least one usable account; distributeVehicle checks for
     * that.
     */
    private ShareAccountsCheckableAdapter adapter;
    private TextView msgTxt;
    private OnChoiceMadeListener listener;
    /**
     * Filled in onCreateView before the load starts, so the filter in the load callback and the
     * row labels in getView can both read it.
     */
    private Map<String, String> websiteNameMapping;

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.distribute_btn:
                distributeVehicle();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public void setListener(OnChoiceMadeListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String[] keys = getResources().getStringArray(R.array.third_party_website_keys);
        String[] websiteNames = getResources().getStringArray(R.array.third_party_website_names);
        // The resulting map does two jobs: it decides which accounts are kept and supplies the
        // website name shown on each row.
        websiteNameMapping = CollectionUtils.toMap(keys, websiteNames);

        View view = inflater.inflate(R.layout.dialog_vehicle_distribute, container);
        listView = (ListView) view.findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);

        distributeButton = (Button) view.findViewById(R.id.distribute_btn);
        distributeButton.setOnClickListener(this);

        getDialog().setTitle(R.string.distribute);
        msgTxt = (TextView) view.findViewById(R.id.msgTxt);

        // The load starts only after listView and msgTxt have been found, because its callback
        // writes to both.
        loadShareAccounts();
        return view;
    }

    private void distributeVehicle() {
        // Covers three cases with one message: accounts not loaded yet, none usable (adapter never
        // created), or every switch turned off.
        if(adapter == null || adapter.getDataIds().size() == 0) {
            Toast.makeText(getActivity(), R.string.msg_select_account, Toast.LENGTH_LONG).show();
            return;
        }

        // Dismissed in both the success and the failure callback, so it never stays on screen
        // after the request finishes.
        final ProgressDialog dialog = new ProgressDialog(getActivity(), 0);
        dialog.setMessage(getString(R.string.sending));
        dialog.show();

        DistributionRequest request = new DistributionRequest();
        request.setVehicleId(vehicleId);
        // getDataIds builds a new list of the selected ids at this moment, so toggling a switch
        // afterwards does not change this request.
        request.setAccountIdList(adapter.getDataIds());

        getMerchantService().distributeVehicle(request, new Callback<ApiListResult>() {
            @Override
            public void success(ApiListResult listResult, Response response) {
                // On success the progress dialog and this dialog both close, and the listener is
                // told. On failure this dialog stays open so the user can retry.
                dialog.dismiss();
                dismiss();
                Toast.makeText(getActivity(), getString(R.string.distribution_job_submitted), Toast.LENGTH_LONG).show();
                if (listener != null) {
                    listener.onDistribute();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();
                Guard.handleError(getActivity(), error);
            }
        });

    }

    private void loadShareAccounts() {
        final ProgressDialog dialog = new ProgressDialog(getActivity(), 0);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();
        getMerchantService().findShareAccounts(new Callback<Page<ShareAccount>>() {

            @Override
            public void success(Page<ShareAccount> page, Response response) {
                dialog.dismiss();

                // The filter below removes entries from this list through the iterator, because
                // removing them inside a for-each loop would throw
                // ConcurrentModificationException.
                List<ShareAccount> shareAccounts = page.getItems();

                // Drop accounts on websites that have no known display name
                for (Iterator<ShareAccount> it = shareAccounts.iterator(); it.hasNext();) {
                    if(!websiteNameMapping.containsKey(it.next().getWebsite())) {
                        it.remove();
                    }
                }
                // Every account starts chosen, as its switch shows; the switch then changes that.
                for (ShareAccount account : shareAccounts) {
                    account.setSelected(true);
                }

                // Example: the server returns three accounts, all on websites missing from the
                // keys array. All three are removed, the size is 0 and the bind-account message
                // shows. The adapter stays null, so pressing distribute only shows the
                // select-account toast.
                if(shareAccounts.size() == 0) {
                    msgTxt.setVisibility(View.VISIBLE);
                    msgTxt.setText(R.string.msg_bind_account);
                } else {
                    msgTxt.setVisibility(View.GONE);
                    adapter = new ShareAccountsCheckableAdapter(getActivity(), shareAccounts);
                    listView.setAdapter(adapter);
                }

            }

            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();
                Guard.handleError(getActivity(), error);
            }
        });
    }

    /**
     * Has a single callback, invoked after the server accepts a distribution and this dialog has
     * been dismissed.
     */
    public interface OnChoiceMadeListener {
        public void onDistribute();
    }

    /**
     * Keeps no separate checked set. The selected flag on each ShareAccount is the selection, and
     * getDataIds reads it straight from there.
     */
    private class ShareAccountsCheckableAdapter extends BaseAdapter {
        private Context context;
        private List<ShareAccount> accounts;

        public ShareAccountsCheckableAdapter(Context context) {
            this.context = context;
            accounts = new ArrayList<ShareAccount>();
        }

        public ShareAccountsCheckableAdapter(Context context, List<ShareAccount> accounts) {
            this.context = context;
            this.accounts = accounts;
        }

        public void refresh(List<ShareAccount> accounts) {
            if(accounts != null) {
                this.accounts = accounts;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, since the accounts are never reordered within one
            // adapter.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Follows the view-holder pattern. The change listener is attached once per inflated
            // row and finds its account through the switch's tag, so a recycled row still updates
            // the account it currently shows.
            if(convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.share_account_checkable_list_item, null);
                holder = new Holder();
                holder.toggleButton = (Switch) convertView.findViewById(R.id.toggle_button);
                holder.title = (TextView) convertView.findViewById(R.id.title);

                holder.toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        String id = (String) buttonView.getTag();
                        select(id, isChecked);
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            ShareAccount account = (ShareAccount) getItem(position);
            // The tag must be set before setChecked. setChecked can fire the change listener, and
            // because the tag is already updated, the listener writes the account's own flag back
            // to it instead of changing the account this recycled row showed before.
            holder.toggleButton.setTag(account.getId());
            holder.toggleButton.setChecked(account.isSelected());

            String websiteName = websiteNameMapping.get(account.getWebsite());
            // Private accounts show their username; the others show a fixed label. Example: a
            // website mapped to the name "X" with a private account named "bob" gives the row text
            // "X: bob".
            String s = account.isPrivate() ? account.getUsername() : "大账号";
            holder.title.setText(websiteName + ": " + s);

            return convertView;
        }

        /**
         * Searches the list in order and stops at the first account with a matching id, so if two
         * accounts share an id, only the first one changes.
         */
        private void select(String id, boolean isChecked) {
            for(ShareAccount shareAccount : accounts) {
                if(shareAccount.getId().equals(id)) {
                    shareAccount.setSelected(isChecked);
                    break;
                }
            }
        }

        public List<ShareAccount> getData() {
            return this.accounts;
        }

        /**
         * Returns the ids of the selected accounts in list order, as a new list on each call; a
         * null list gives an empty result.
         */
        public List<String> getDataIds() {
            List<String> ids = new ArrayList<String>();

            if(accounts == null) {
                ids = new ArrayList<String>(0);
            } else {
                for(ShareAccount shareAccount : accounts) {
                    if(shareAccount.isSelected()) {
                        ids.add(shareAccount.getId());
                    }
                }
            }

            return ids;
        }
    }

    /**
     * Caches the two child views of a row so that a recycled row needs no further findViewById
     * calls.
     */
    private class Holder {
        public Switch toggleButton;
        public TextView title;
    }

}
