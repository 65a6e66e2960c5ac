/*
 * Shows one CRM contact fetched from the merchant service by the "customerId" intent extra, and
 * lets the user text or dial that contact's mobile number. onCreate binds the views and one shared
 * click listener, then starts loadContact. The asynchronous success callback hands the result to
 * populateView, which stores it in the contact field and fills the header and the record list. The
 * text and call buttons stay inert until that field is set, so taps before a successful load, or
 * after a failed one, do nothing.
 */
package com.vallenix.merchant;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenix.merchant.domain.CRMContact;
import com.vallenix.merchant.drawables.CRMRecordBackgroundDrawable;
import com.vallenix.merchant.utils.DateUtils;
import com.vallenix.merchant.utils.Guard;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CRMContactDetailsActivity extends BaseActivity {
	private TextView nameTxt;
	private TextView genderTxt;
	private TextView typeTxt;
	private TextView originTxt;
	private TextView mobileTxt;
	private LinearLayout recordsView;
	private Button sendTextButton;
	private Button callButton;
	
	/**
	 * Null until the load succeeds; both buttons read the mobile number from it.
	 */
	private CRMContact contact;
	
	@Override
	protected void onResume() {
	    super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_contact_details);
		
		nameTxt = (TextView) findViewById(R.id.contact_name_txt);
		genderTxt = (TextView) findViewById(R.id.contact_gender_txt);
		typeTxt = (TextView) findViewById(R.id.contact_type_txt);
		mobileTxt = (TextView) findViewById(R.id.contact_mobile_txt);
		originTxt = (TextView) findViewById(R.id.contact_origin_txt);
		recordsView = (LinearLayout) findViewById(R.id.contact_records_container);
		sendTextButton = (Button) findViewById(R.id.send_text_btn);
		callButton = (Button) findViewById(R.id.call_btn);
		
		// One listener serves both buttons and dispatches on the clicked view's id; any other id
		// falls through the switch with no action.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The contact is only set once loading has succeeded
				if (contact == null) {
					return;
				}
				String number = contact.getMobile();
				switch (v.getId()) {
				case R.id.send_text_btn:
					MobclickAgent.onEvent(getApplicationContext(), "CustomerMsg");
					// The number goes both into the smsto: URI and into the "address" extra of the
					// same intent.
					Intent text = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + number));
					text.putExtra("address", number);
					startActivity(text);
					break;
				case R.id.call_btn:
					MobclickAgent.onEvent(getApplicationContext(), "CustomerCall");
					// ACTION_DIAL opens the dialer with the number filled in rather than placing
					// the call.
					Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
					startActivity(call);
					break;
				}				
			}
		};
		
		sendTextButton.setOnClickListener(listener);
		callButton.setOnClickListener(listener);

		// Runs last so that every view and listener exists before the callback can reach
		// populateView.
		loadContact();
	}

	/**
	 * TargetApi covers setBackground, which is only reached behind the SDK check inside the loop.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void populateView(CRMContact crmContact) {
		this.contact = crmContact;
		
		nameTxt.setText(contact.getName());
		// The salutation depends on the trimmed sex value matching one fixed string; every other
		// value gets the second salutation.
		genderTxt.setText("男".equals(contact.getSex().trim()) ? "先生" : "女士");

		if (contact.isMerchant()) {
			typeTxt.setBackgroundResource(R.drawable.round_corner_background_crm_merchant);
			typeTxt.setText("商家");
		} else {
			typeTxt.setBackgroundResource(R.drawable.round_corner_background_crm_personal);
			typeTxt.setText("个人");
		}

		mobileTxt.setText(contact.getMobile());
		originTxt.setText(contact.getOrigin());

		// Builds one inflated row per record, in list order, and appends it to whatever the
		// container already holds.
		for (CRMContact.CRMContactRecord record : contact.getRecordList()) {
			View recordView = getLayoutInflater().inflate(R.layout.crm_record_item, null);

			CRMRecordBackgroundDrawable drawable 
				= new CRMRecordBackgroundDrawable(getResources().getDimensionPixelSize(R.dimen.crm_smal_rect_size), getResources().getDimensionPixelSize(R.dimen.crm_left_line_margin_left));

			// setBackground only exists from Jelly Bean on, so older versions use
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recordView.setBackgroundDrawable(drawable);
			} else {
				recordView.setBackground(drawable);
			}

			// The padding copies the drawable's bubble margins, rounded to whole pixels, so a
			// margin of 12.6f becomes 13.
			recordView.setPadding(Math.round(drawable.getBubbleLeftMargin()), Math.round(drawable.getBubbleTopMargin()),
					Math.round(drawable.getBubbleRightMargin()), Math.round(drawable.getBubbleBottomMargin()));

			TextView recordContentTxt = (TextView) recordView.findViewById(R.id.record_content_txt);
			TextView recordDateTxt = (TextView) recordView.findViewById(R.id.record_content_date);

			recordContentTxt.setText(record.getCarModel());
			recordDateTxt.setText(DateUtils.formatFullDateTime(record.getCreateAt()));
			
			recordsView.addView(recordView);
		}
	}

	private void loadContact() {
		// Both callbacks dismiss this dialog, so it stays up for the whole request.
		final ProgressDialog dialog = new ProgressDialog(getContext(), 0);
		dialog.setMessage(getString(R.string.loading));
		dialog.show();
		Map<String, String> params = new HashMap<String, String>();
		// If the extra is missing, the map value is null.
		params.put("customerId", getIntent().getStringExtra("customerId"));
		getMerchantService().retrieveCRMContact(params, new retrofit.Callback<CRMContact>() {
			@Override
			public void success(CRMContact crmContact, Response response) {
				dialog.dismiss();
				populateView(crmContact);
			}

			@Override
			public void failure(RetrofitError err) {
				dialog.dismiss();
				// The contact field stays null after a failure, so the buttons keep doing nothing.
				Guard.handleError(getContext(), err);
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
}
