/*
 * Dialog for entering a new quoted price for one vehicle. onCreate takes the vehicle and an
 * optional listener from the arguments, and onCreateView fills the input with the vehicle's
 * current price from getQuotedPriceByTenGrand. A click checks the text and converts it with
 * StringUtils.toTenK. It then posts the vehicle id and new price through the merchant service. On
 * success the updated Vehicle goes to the listener and the dialog closes; on failure it stays
 * open.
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
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AdjustPriceDialog extends KancheDialogFragment implements
		View.OnClickListener {

	/**
	 * Serializable so a listener can travel inside the arguments Bundle read in onCreate.
	 */
	public static interface OnChoiceMadeListener extends Serializable {
		/**
		 * 选择完成回调
		 * 
		 * @param vehicle
		 */
		void onDone(Vehicle vehicle);
	}

	private Button actionButton;
	private TextView titleText;
	private EditText newQuotedPriceText;
	private TextView descText;

	private OnChoiceMadeListener listener;
	private Vehicle vehicle;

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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments bundle must already be set. Its "listener" and "vehicle" values replace
		// anything passed through the setters. The listener is taken out of the arguments once
		// read, so saving state never serializes it; a dialog shown again keeps the one it has.
		if (getArguments().containsKey("listener")) {
			listener = (OnChoiceMadeListener) getArguments().getSerializable(
					"listener");
			getArguments().remove("listener");
		}
		// The vehicle must be in the arguments: onClick and onCreateView dereference it without a
		// null check.
		vehicle = (Vehicle) getArguments().getSerializable("vehicle");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_btn:
			// Input that is empty or fails isValidPrice falls through to the setError call; valid
			// input sends the request and breaks before reaching it.
			String price = newQuotedPriceText.getText().toString();
			if (StringUtils.hasText(price) && StringUtils.isValidPrice(price)) {
				// do request
				final int newQuotedPrice = StringUtils.toTenK(price);
				Map<String, Object> adjustPriceRequest = new HashMap<>();

				// The request map has exactly two keys, vehicleId and newQuotedPrice.
				// newQuotedPrice is the integer from toTenK, not the typed text.
				adjustPriceRequest.put("vehicleId", vehicle.getId());
				adjustPriceRequest.put("newQuotedPrice", newQuotedPrice);

				adjustPrice(adjustPriceRequest);

				break;
			}
			newQuotedPriceText.setError(
					getString(R.string.error_new_price_required));
			break;
		}

	}
	
	/**
	 * Shows a modal progress dialog while the call runs. Success closes it, notifies the listener
	 * with the server's Vehicle and dismisses this dialog. Failure closes only the progress dialog
	 * and reports through Guard, so the user can edit the price and retry.
	 */
	private void adjustPrice(final Map<String, Object> adjustPriceRequest) {
		final ProgressDialog dialog = new ProgressDialog(getActivity(), 0);

		dialog.setMessage(getString(R.string.sending));
		dialog.show();
		getMerchantService().adjustVehiclePrice(adjustPriceRequest,
				new Callback<Vehicle>() {
					@Override
					public void success(Vehicle result,
							Response response) {
						dialog.dismiss();
						if (listener != null) {
							listener.onDone(result);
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

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {

		// getDialog() is non-null only when the fragment is shown as a dialog, so this must not be
		// embedded as a plain fragment.
		getDialog().setTitle(R.string.adjust_price);

		final View view = inflater.inflate(R.layout.vehicle_adjust_price,
				container);

		titleText = (TextView) view.findViewById(R.id.txt_title);
		descText = (TextView) view.findViewById(R.id.txt_desc);
		View quotePrice = view.findViewById(R.id.quote_price);
		TextView bidPriceLabel = (TextView) quotePrice.findViewById(R.id.label);
		newQuotedPriceText = (EditText) quotePrice.findViewById(R.id.editText);
		TextView bidPriceCaption = (TextView) quotePrice
				.findViewById(R.id.caption);

		// Caps the field at six characters, decimal point included; for example "123.45" fits and
		// "1234.56" does not.
		newQuotedPriceText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
		titleText.setText(vehicle.getSpec().getDisplayValue());

		bidPriceLabel.setText(R.string.quoted_price_label);
		newQuotedPriceText.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		newQuotedPriceText.setText(vehicle.getPrice()
				.getQuotedPriceByTenGrand());
		bidPriceCaption.setText(R.string.bid_price_caption);

		actionButton = (Button) view.findViewById(R.id.action_btn);
		actionButton.setOnClickListener(this);
		return view;
	}
}
