/*
 * Shows a dialog that moves one vehicle between online and offline, in a mode fixed by the
 * "isOffline" argument. onCreate loads the mode, the vehicle and the listener from the arguments.
 * onCreateView builds the bid and offer price rows from the vehicle's current prices. onClick on
 * the action button applies the choice. In offline mode the entered prices are checked, written
 * into the vehicle and sent through setToOffline, whose success callback passes the server's
 * Vehicle to the listener and closes the dialog, while a failure leaves the dialog open.
 */
package com.vallenix.merchant.dialogs;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.vallenix.merchant.R;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;

import java.io.Serializable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SetToOfflineDialog extends KancheDialogFragment implements View.OnClickListener {
    private EditText bidPriceText;
    private EditText offerPriceText;
    private TextView titleText;
    private TextView descText;
    private Vehicle vehicle;
    private Button actionButton;
    /**
     * True selects offline mode, with price entry and a server request; false selects online mode.
     * onCreate sets it from the arguments.
     */
    private boolean targetOfflineValue;
    /**
     * Gets the server's Vehicle after a successful request; when null, a success only closes the
     * dialogs.
     */
    private OnChoiceMadeListener listener;


    public SetToOfflineDialog() {

    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public OnChoiceMadeListener getListener() {
        return listener;
    }

    public void setListener(OnChoiceMadeListener listener) {
        this.listener = listener;
    }

    public boolean isTargetOfflineValue() {
        return targetOfflineValue;
    }

    public void setTargetOfflineValue(boolean targetOfflineValue) {
        this.targetOfflineValue = targetOfflineValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments Bundle must hold "isOffline", "listener" and "vehicle". These values
        // replace anything passed to the setters. A missing "isOffline" reads as false, which
        // means online mode. The listener is taken out of the arguments once read, so saving
        // state never serializes it; a dialog shown again keeps the one it has.
        targetOfflineValue = getArguments().getBoolean("isOffline");
        if (getArguments().containsKey("listener")) {
            listener = (OnChoiceMadeListener) getArguments().getSerializable("listener");
            getArguments().remove("listener");
        }
        vehicle = (Vehicle) getArguments().getSerializable("vehicle");
    }



    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.action_btn:
                // Online mode changes just the shared vehicle object: the offer price is set to 0
                // and the offline flag is cleared.
                if (!targetOfflineValue) {
                    vehicle.getPrice().setOfferPrice(0);
                    vehicle.getStatus().setOffline(false);
                } else {
                    String bidPrice = bidPriceText.getText().toString().trim();
                    String offerPrice = offerPriceText.getText().toString().trim();

                    // A blank field skips validation and is accepted; only non-blank text must
                    // pass isValidPrice. The bid is checked first, so when both are invalid only
                    // the bid shows an error. Either error returns before the vehicle is touched.
                    if (StringUtils.hasText(bidPrice) && !StringUtils.isValidPrice(bidPrice)) {
                        bidPriceText.setError(getString(R.string.error_msg_invalid_price));
                        return;
                    }

                    if (StringUtils.hasText(offerPrice) && !StringUtils.isValidPrice(offerPrice)) {
                        offerPriceText.setError(getString(R.string.error_msg_invalid_price));
                        return;
                    }

                    // The vehicle is updated before the request goes out. A non-zero offer price
                    // after this update also marks the vehicle sold; a zero offer leaves the sold
                    // flag as it was.
                    vehicle.getPrice().setBidPriceByTenGrand(bidPrice);
                    vehicle.getPrice().setOfferPriceByTenGrand(offerPrice);
                    if (vehicle.getPrice().getOfferPrice() != 0) {
                        vehicle.getStatus().setSold(true);
                    }
                    vehicle.getStatus().setOffline(true);
                    setToOffline(vehicle.getId(), bidPrice, offerPrice);
                }
                break;

        }
    }

    /**
     * Shows a progress dialog and sends the offline request. Prices arrive as the trimmed strings
     * and are converted here with StringUtils.toTenK; a blank string skips its setter, so that
     * price is sent as the int default 0.
     */
    private void setToOffline(String vehicleId, String bidPrice, String offerPrice) {
        final ProgressDialog dialog = new ProgressDialog(getActivity(), 0);
        dialog.setMessage(getString(R.string.sending));
        dialog.show();

        OfflineParam param = new OfflineParam();
        param.setVehicleId(vehicleId);
        if (StringUtils.hasText(bidPrice)) {
            param.setBidPrice(StringUtils.toTenK(bidPrice));
        }

        if (StringUtils.hasText(offerPrice)) {
            param.setOfferPrice(StringUtils.toTenK(offerPrice));
        }

        // The callback's vehicle parameter shadows the field, so the listener gets the server's
        // copy, not the one edited in onClick. On success the progress dialog closes before the
        // listener runs and this dialog closes last. On failure only the progress dialog closes
        // and Guard.handleError reports the error, so the user can edit and send again.
        getMerchantService().updateVehicleToOffline(param, new Callback<Vehicle>() {
            @Override
            public void success(Vehicle vehicle, Response response) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onDone(vehicle);
                }
                dismiss();
            }

            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();
                Guard.handleError(getActivity(), error);
            }
        });
    }

    /**
     * A missing "substitute" key reads as false, which gives the regular offline title and
     * description.
     */
    private boolean isSubstitute() {
        return getArguments().getBoolean("substitute", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_set_vehicle_offline, container);

        titleText = (TextView) view.findViewById(R.id.txt_title);
        descText = (TextView) view.findViewById(R.id.txt_desc);
        View bidPrice = view.findViewById(R.id.bid_price);
        View offerPrice = view.findViewById(R.id.offer_price);

        TextView bidPriceLabel = (TextView)bidPrice.findViewById(R.id.label);
        bidPriceText = (EditText) bidPrice.findViewById(R.id.editText);
        TextView bidPriceCaption = (TextView) bidPrice.findViewById(R.id.caption);

        TextView offerPriceLabel = (TextView)offerPrice.findViewById(R.id.label);
        offerPriceText = (EditText) offerPrice.findViewById(R.id.editText);
        TextView offerPriceCaption = (TextView) offerPrice.findViewById(R.id.caption);

        // Each price field accepts at most six characters.
        bidPriceText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6)});
        offerPriceText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6)});

        // vehicle must already be set by onCreate here; a missing "vehicle" argument leaves it
        // null and this line fails.
        titleText.setText(vehicle.getSpec().getDisplayValue());
        // Online mode hides both price rows, then shows the offer row again, read-only, only when
        // the vehicle has a non-zero offer price, so the user sees the offer that the click will
        // clear.
        if (!targetOfflineValue) {
            bidPrice.setVisibility(View.GONE);
            offerPrice.setVisibility(View.GONE);
            getDialog().setTitle(R.string.title_set_to_online);

            if (vehicle.getPrice().getOfferPrice() == 0) {
                offerPrice.setVisibility(View.GONE);
                descText.setText("");
            } else {
                descText.setText(R.string.online_desc);
                offerPrice.setVisibility(View.VISIBLE);
                offerPriceText.setEnabled(false);
            }
        } else {
            // Offline mode hides neither row; the "substitute" argument changes only the title and
            // the description.
            if (isSubstitute()) {
                getDialog().setTitle(R.string.title_stop_substitude);
                descText.setText(R.string.substitute_offline_desc);

            } else {
                getDialog().setTitle(R.string.title_set_to_offline);
                descText.setText(R.string.offline_desc);
                offerPriceText.setEnabled(true);
            }

        }
        // Both rows are filled from the vehicle's current prices in every mode, so the offline
        // form opens with the existing bid and offer.
        bidPriceLabel.setText(R.string.bid_price_label);
        bidPriceText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        bidPriceText.setText(vehicle.getPrice().getBidPriceByTenGrand());
        bidPriceCaption.setText(R.string.bid_price_caption);

        offerPriceLabel.setText(R.string.offer_price_label);
        offerPriceText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        offerPriceText.setText(vehicle.getPrice().getOfferPriceByTenGrand());
        offerPriceCaption.setText(R.string.bid_price_caption);

        actionButton = (Button) view.findViewById(R.id.action_btn);
        actionButton.setOnClickListener(this);

        return view;
    }


    /**
     * Extends Serializable so a listener can travel in the arguments Bundle that onCreate reads.
     */
    public interface OnChoiceMadeListener extends Serializable {
        void onDone(Vehicle vehicle);
    }

    /**
     * Request body for updateVehicleToOffline. The prices are ints already converted by
     * StringUtils.toTenK, and a price left unset stays 0.
     */
    public static class OfflineParam {
        private String vehicleId;
        private int bidPrice;
        private int offerPrice;


        public String getVehicleId() {
            return vehicleId;
        }

        public void setVehicleId(String vehicleId) {
            this.vehicleId = vehicleId;
        }

        public int getBidPrice() {
            return bidPrice;
        }

        public void setBidPrice(int bidPrice) {
            this.bidPrice = bidPrice;
        }

        public int getOfferPrice() {
            return offerPrice;
        }

        public void setOfferPrice(int offerPrice) {
            this.offerPrice = offerPrice;
        }
    }

}
