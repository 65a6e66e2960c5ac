/*
 * Builds a list dialog, asks the merchant service for the specs that match the VIN set through
 * setValue, and fills the list when the answer arrives. specs and the adapter rows are filled from
 * the same response in the same order, so a row's position equals its index into specs, which
 * onItemClick relies on. setValue and setKey must be called before the dialog is shown, because
 * the lookup starts in onCreateView. key is not read here except to be passed back to the
 * listener.
 */
package com.vallenix.merchant.dialogs;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.vallenix.merchant.R;
import com.vallenix.merchant.domain.ApiListResult;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.utils.Guard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Looks up the vehicle specs that match a VIN and lists them. Picking one dismisses the dialog and
 * hands the spec to the listener together with the row key. With no match, or on an error, the
 * dialog shows a message and closes.
 */
public class VinRecognitionDialog extends KancheDialogFragment implements AdapterView.OnItemClickListener {
    private OnChoiceMadeListener listener;
    private String key;
    private String value;
    /**
     * Kept from the response so a clicked row can be mapped back to its spec; it is null until a
     * lookup succeeds.
     */
    private List<Vehicle.Spec> specs;
    private ArrayAdapter<String> adapter;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public VinRecognitionDialog() {

    }

    public void setListener(OnChoiceMadeListener listener) {
        this.listener = listener;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * The VIN to look up.
     */
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        getDialog().setTitle(R.string.select_vehicle_model);

        // The lookup runs each time the view is created, filling the new adapter from scratch.
        loadSpecs();
        return listView;
    }

    private void loadSpecs() {
        // This progress dialog is separate from the fragment's own dialog and is dismissed in both
        // callbacks before anything else happens.
        final ProgressDialog dialog = new ProgressDialog(getActivity(), 0);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();

        Map<String, String> params = new HashMap<String, String>();
        params.put("vin", value);
        getMerchantService().findVehiclesByVinRecognition(params, new Callback<ApiListResult>() {
            @Override
            public void success(ApiListResult result, Response response) {
                dialog.dismiss();
                // Stored before the rows are added, so row positions match indexes into specs.
                specs = result.getVehicleSpecs();
                if (specs == null || specs.isEmpty()) {
                    Guard.showMessage(getActivity(), R.string.msg_vin_no_matching_model);
                    dismiss();
                    return;
                }
                // Rows are added in spec order, and ArrayAdapter.add refreshes the list on its
                // own.
                for (Vehicle.Spec spec : specs) {
                    adapter.add(spec.getDisplayValue());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure, both the progress dialog and this dialog close, after
                // Guard.handleError has the error.
                dialog.dismiss();
                Guard.handleError(getActivity(), error);
                dismiss();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog is dismissed before the listener runs, so the listener acts on a dialog that
        // is already closing.
        dismiss();
        if (listener != null) {
            // position indexes specs directly because the rows were added in the same order.
            listener.onSelected(key, specs.get(position));
        }
    }

    public interface OnChoiceMadeListener {
        void onSelected(String key, Vehicle.Spec spec);
    }
}
