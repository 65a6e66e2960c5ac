/*
 * Shows the last step of a vehicle editor as a list of rows: two dates, a bid price, a trade
 * count, a short description and yes/no switches. It loads the vehicle from the local database by
 * the "rowId" extra and writes the edited values back when the check menu action is pressed.
 * onCreate builds the ItemConfig rows from the loaded vehicle. onItemClick and the date callbacks
 * edit date rows through the shared itemKey field. onOptionsItemSelected checks every row, saves
 * locally, and then either uploads a vehicle that already has a server id or finishes with
 * RESULT_OK; back and home finish with RESULT_CANCELED.
 */
package com.vallenix.merchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import com.vallenix.merchant.adpaters.ItemsAdapter;
import com.vallenix.merchant.awesome.DrawableAwesome;
import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.dialogs.DatePickerFragment;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.domain.ui.ItemConfig;
import com.vallenix.merchant.domain.ui.ItemDatePickerConfig;
import com.vallenix.merchant.utils.CollectionUtils;
import com.vallenix.merchant.utils.DateUtils;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as both the list's click listener and the date picker's listener, so a picked date
 * arrives here and is routed to a row through itemKey.
 */
public class VehicleEditorStep3Activity extends BaseActivity implements
		OnItemClickListener, DatePickerFragment.OnDateSelectedListener {

	/**
	 * Opened in onCreate and closed in onDestroy; it loads the vehicle, saves the edits, and
	 * removes the row after a successful upload.
	 */
	private ValleNixDBHelper dbHelper;
	private ItemsAdapter adapter;
	private ListView listView;
	/**
	 * Local row id from the "rowId" extra, 0 when the extra is absent; the same id is used to
	 * reload, update and remove the row.
	 */
	private long rowId;
	/**
	 * Only feeds the rows' starting values; the save path reloads its own copy from the database
	 * instead of editing this one.
	 */
	private Vehicle vehicle;
	/**
	 * Created on the first date-row click and reused for every later one, with this activity as
	 * its listener.
	 */
	private DatePickerFragment datePickerFragment;
	/**
	 * Key of the row whose date picker is open; set on every row click and reset to an empty
	 * string once a date is accepted or cleared.
	 */
	private String itemKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_editor_step3);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		listView = (ListView) this.findViewById(R.id.listView);

		getActionBar().setTitle(getString(R.string.other_info));

		dbHelper = new ValleNixDBHelper(this);
		rowId = getIntent().getLongExtra("rowId", 0);
		vehicle = dbHelper.findVehicleByRowId(rowId);

		// With no matching row, the rows are filled from Vehicle.NULL instead.
		if (vehicle == null) {
			vehicle = Vehicle.NULL;
		}

		List<ItemConfig> items = initItemConfigs();

		adapter = new ItemsAdapter(items, this);

		listView.setOnItemClickListener(VehicleEditorStep3Activity.this);
		listView.setAdapter(adapter);
	}

	/**
	 * Builds the rows in display order; a key here is saved only if onOptionsItemSelected has a
	 * branch for it. Switch values are kept as yes/no strings through boolToStringYesNo and are
	 * read back with yesNoToBool.
	 */
	private List<ItemConfig> initItemConfigs() {
		List<ItemConfig> items = new ArrayList<ItemConfig>();

		items.add(new ItemConfig.Builder()
				.key("commercialInsuranceExpireDate")
				.label(getString(R.string.commercial_insurance_expire_date_label))
				.hint(getString(R.string.hint_none))
				.value(vehicle.getVehicleDate().getCommercialInsuranceExpireDate()).buildDatePickerConfig());

		items.add(new ItemConfig.Builder()
				.key("alcInsuranceExpireDate")
				.label(getString(R.string.alc_insurane_expire_date_label))
				.hint(getString(R.string.hint_none))
				.value(vehicle.getVehicleDate().getCompulsoryInsuranceExpireDate()).buildDatePickerConfig());

		// Input is capped at 6 characters and opens a decimal number keyboard; the text is still
		// checked with isValidPrice on save.
		items.add(new ItemConfig.Builder()
				.key("bidPrice")
				.label(getString(R.string.bid_price_label))
				.hint(getString(R.string.bid_price_input_hint))
				.caption(getString(R.string.bid_price_caption))
				.inputFilters(new InputFilter[] { new InputFilter.LengthFilter(6)} )
				.inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
				.value(vehicle.getPrice().getBidPriceByTenGrand()).buildEditTextConfig());

		// Pairs the transfer_count_keys and transfer_count_labels arrays into spinner entries; the
		// row's value is the trade count turned into a string.
		List<Map<String, String>> transfers = CollectionUtils
				.toMapList(
						getResources().getStringArray(
								R.array.transfer_count_keys),
						getResources().getStringArray(
								R.array.transfer_count_labels));

		items.add(new ItemConfig.Builder()
				.key("tradeTimes")
				.label(getString(R.string.trade_times_label))
				.caption(getString(R.string.trade_times_caption))
				.spinnerData(transfers)
				.value(vehicle.getSummary().getTradeTimes() + "").buildSpinnerConfig());

		// Multi-line entry; its 15 character limit is enforced only when saving, not while typing.
		String brief = vehicle.getDesc().getBrief();
		items.add(new ItemConfig.Builder()
				.key("briefDesc")
				.label(getString(R.string.brief_desc_label))
				.hint(getString(R.string.brief_desc_input_hint))
				.singleLine(false)
				.value(brief)
				.buildEditTextConfig());

		// maintenance
		items.add(new ItemConfig.Builder()
				.key("maintenance")
				.label(getString(R.string.maintenance_label))
				.value(StringUtils.boolToStringYesNo(vehicle.getSummary()
						.isMaintenance())).buildSwitchConfig());

		// accident
		items.add(new ItemConfig.Builder()
				.key("accident")
				.label(getString(R.string.accident_label))
				.value(StringUtils.boolToStringYesNo(vehicle.getSummary()
						.isAccident())).buildSwitchConfig());

		// registrationCertDoc
		items.add(new ItemConfig.Builder()
				.key("registrationCertDoc")
				.label(getString(R.string.registration_cert_doc_label))
				.value(StringUtils.boolToStringYesNo(vehicle.getDocument()
						.isRegistrationCertificate())).buildSwitchConfig());

		// purchaseTaxDoc
		items.add(new ItemConfig.Builder()
				.key("purchaseTaxDoc")
				.label(getString(R.string.purchase_tax_doc_label))
				.value(StringUtils.boolToStringYesNo(vehicle.getDocument()
						.isPurchaseTax())).buildSwitchConfig());

		// transferTicketDoc
		items.add(new ItemConfig.Builder()
				.key("transferTicketDoc")
				.label(getString(R.string.transfer_ticket_doc_label))
				.value(StringUtils.boolToStringYesNo(vehicle.getDocument()
						.isTransferTicket())).buildSwitchConfig());

		// MaintenanceManualDoc
		items.add(new ItemConfig.Builder()
				.key("maintenanceManualDoc")
				.label(getString(R.string.maintenance_manual_doc_label))
				.value(StringUtils.boolToStringYesNo(vehicle.getDocument()
						.isMaintenanceManual())).buildSwitchConfig());

		// car tax
		items.add(new ItemConfig.Builder()
				.key("carTaxDoc")
				.label(getString(R.string.car_tax_doc_label))
				.value(StringUtils.boolToStringYesNo(vehicle.getDocument()
						.isCarTax())).buildSwitchConfig());

		// instructions
		items.add(new ItemConfig.Builder()
				.key("instructionsDoc")
				.label(getString(R.string.instruction_doc_label))
				.value(StringUtils.boolToStringYesNo(vehicle.getDocument()
						.isInstructions())).buildSwitchConfig());

		return items;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Any row can be clicked and itemKey changes on every click, but only date rows open a
		// picker.
		ItemConfig config = (ItemConfig) adapterView.getItemAtPosition(position);
		itemKey = config.getKey();

		if (config instanceof ItemDatePickerConfig) {
			if (datePickerFragment == null) {
				datePickerFragment = new DatePickerFragment();
				datePickerFragment.setOnDateSelectedListener(this);
			}

			if ("commercialInsuranceExpireDate".equals(itemKey)) {
			}

			if ("alcInsuranceExpireDate".equals(itemKey)) {

			}

			datePickerFragment.show(getSupportFragmentManager(), "datePicker");
			String value = config.getValue();

			// A row with no value starts the picker at today's date, which is passed through
			// formatISO8601 before formatToArray splits it.
			if (TextUtils.isEmpty(value)) {
				value = DateUtils.formatISO8601(DateUtils.formatToYearMonthDay(new DateTime().toString()));
			}

			if (StringUtils.hasText(value)) {
				int[] d = DateUtils.formatToArray(value);
				// A null array from formatToArray leaves the picker's date untouched.
				if (d != null) {
					datePickerFragment.updateDate(d[0], d[1], d[2]);
				}
			}
		}
	}

	@Override
	public void onDateSelected(DatePicker view, int year, int month, int day) {
		// DatePicker months start at 0, hence month + 1. Both times are pinned to day 1 at
		// midnight, so only year and month count; for example, a pick with month 0 becomes month 1
		// of that year.
		long timeSelected = new DateTime(year, month + 1, 1, 0, 0, 0, 0).getMillis();
		long currentTime = new DateTime().withDayOfMonth(1).withTimeAtStartOfDay().getMillis();

		// The picked month is compared with the current month, which is allowed.
		// itemKey is kept here, so a second pick still updates the same item.
		if (timeSelected < currentTime) {
			new AlertDialog.Builder(VehicleEditorStep3Activity.this)
					.setTitle("温馨提示")
					.setMessage("选择的时间不能小于当前月份")
					.setPositiveButton("确定", null)
					.create()
					.show();
		} else {
			// Stored with the one-based month, and this string is what the save loop copies into
			// the vehicle.
			adapter.updateValueForKey(itemKey, DateUtils.formatISO8601(year, month + 1, day));
			itemKey = "";
		}
	}

	@Override
	public void onDateClean() {
		// Clearing puts null into the row's value, and the save loop then copies that null into
		// the vehicle's date.
		adapter.updateValueForKey(itemKey, null);
		itemKey = "";
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so the screen finishes with RESULT_CANCELED and the slide
		// animation instead of the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.editor, menu);
		MenuItem item = menu.findItem(R.id.action_next_step);

		// The next-step action shows a check icon drawn from the fa_check string.
		Drawable drawable = new DrawableAwesome.DrawableAwesomeBuilder(VehicleEditorStep3Activity.this, R.string.fa_check).build();
		item.setIcon(drawable);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		dbHelper.close();
		super.onDestroy();
	}

	private void back() {
		setResult(Activity.RESULT_CANCELED);
		finish();
		// Called after finish so that the animation applies to leaving this screen.
		overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_next_step:
            // Edits are applied onto a fresh copy loaded from the local store, or onto a new
            // vehicle when no local row matches (then no row is updated).
            Vehicle vehicle = dbHelper.findVehicleByRowId(rowId);
            if (vehicle == null) {
                vehicle = new Vehicle();
            }

			// Values come from the adapter, which holds whatever the user changed in the list
			// rows.
			List<ItemConfig> items = adapter.getData();
			// Every row is still processed after an error, so all error messages are set in one
			// pass; nothing is saved if any row failed.
			boolean hasError = false;

			for (ItemConfig i : items) {
				String key = i.getKey();
				String value = i.getValue();

				if (key.equals("commercialInsuranceExpireDate")) {
					vehicle.getVehicleDate().setCommercialInsuranceExpireDate(value);
				}

				if (key.equals("alcInsuranceExpireDate")) {
					vehicle.getVehicleDate().setCompulsoryInsuranceExpireDate(value);
				}

				if (key.equals("bidPrice")) {
					// An empty price is accepted and written as it is; only non-empty text has to
					// pass isValidPrice.
					if (StringUtils.hasText(value) && !StringUtils.isValidPrice(value)) {
						hasError = true;
						i.setErrorMessage(getString(R.string.error_msg_invalid_price));
					} else {
						vehicle.getPrice().setBidPriceByTenGrand(value);
						i.clearErrorMessage();
					}
				}

				if (key.equals("briefDesc")) {
					// More than 15 characters is an error. Contact details found by
					// findPhoneNumber also block saving, through a dialog that cannot be dismissed
					// by cancel.
					if (StringUtils.hasText(value) && value.length() > 15){
						hasError = true;
						i.setErrorMessage(getString(R.string.error_msg_brief_desc));
					}else if (!TextUtils.isEmpty(StringUtils.findPhoneNumber(VehicleEditorStep3Activity.this, value))){
						hasError = true;
						// The button only closes the dialog; saving is already stopped because
						// hasError is set.
						new AlertDialog.Builder(VehicleEditorStep3Activity.this)
								.setTitle("温馨提示")
								.setCancelable(false)
								.setMessage("你输入的内容中包含联系方式:" + StringUtils.findPhoneNumber(VehicleEditorStep3Activity.this, value) + "请删除后再继续")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								})
								.create()
								.show();
					}else{
						vehicle.getDesc().setBrief(value);
						i.clearErrorMessage();
					}
				}

				if (key.equals("tradeTimes")) {
					// Parsed from the spinner's selected key; a value that is not an integer
					// string makes parseInt throw.
					vehicle.getSummary().setTradeTimes(Integer.parseInt(value));
				}

				if (key.equals("maintenance")) {
					vehicle.getSummary().setMaintenance(
							StringUtils.yesNoToBool(value));
				}

				if (key.equals("accident")) {
					vehicle.getSummary().setAccident(
							StringUtils.yesNoToBool(value));
				}

				if (key.equals("carTaxDoc")) {
					vehicle.getDocument().setCarTax(
							StringUtils.yesNoToBool(value));
				}

				if (key.equals("instructionsDoc")) {
					vehicle.getDocument().setInstructions(
							StringUtils.yesNoToBool(value));
				}

				if (key.equals("maintenanceManualDoc")) {
					vehicle.getDocument().setMaintenanceManual(
							StringUtils.yesNoToBool(value));
				}

				if (key.equals("propertyDoc")) {
					vehicle.getDocument().setProperty(
							StringUtils.yesNoToBool(value));
				}

				if (key.equals("purchaseTaxDoc")) {
					vehicle.getDocument().setPurchaseTax(
							StringUtils.yesNoToBool(value));
				}

				if (key.equals("registrationCertDoc")) {
					vehicle.getDocument().setRegistrationCertificate(
							StringUtils.yesNoToBool(value));
				}

				if (key.equals("roadMaintenanceDoc")) {
					vehicle.getDocument().setRoadMaintenance(
							StringUtils.yesNoToBool(value));
				}

				if (key.equals("transferTicketDoc")) {
					vehicle.getDocument().setTransferTicket(
							StringUtils.yesNoToBool(value));
				}
			}

			// refresh redraws the rows so their error messages show; break skips saving and the
			// method returns true below.
			if (hasError) {
				adapter.refresh(items);
				break;
			}

			// The local row is written first, so the edits stay stored even if the upload below
			// fails.
			dbHelper.updateVehicle(rowId, vehicle);

			// Without a server id, only the add-vehicle flag is set in preferences before
			// finishing with RESULT_OK.
			if (StringUtils.hasText(vehicle.getId())) {
				updateVehicle(vehicle);
			} else {
				PreferencesUtils.setAddVehicle(getApplication(), true);
				nextStep(0);
			}

			// On the upload path, updateVehicle has only started the request here; the screen
			// finishes later from its callback.
			return super.onOptionsItemSelected(item);
		case android.R.id.home:
			back();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Shows a progress dialog, runs washDataForDearServer on the vehicle and sends it; the dialog
	 * is dismissed in both callbacks.
	 */
	private void updateVehicle(Vehicle vehicle) {
		final ProgressDialog dialog = new ProgressDialog(this, 0);
		dialog.setMessage(getString(R.string.updating));
		dialog.show();

		vehicle.washDataForDearServer(); // 数据清洗

		getMerchantService().updateVehicle(vehicle, new Callback<Vehicle>() {
			@Override
			public void success(Vehicle v, Response response) {
				dialog.dismiss();

				// After a successful upload the local row is removed, so the server copy is the
				// only one left.
				dbHelper.removeVehicle(rowId);
				Toast.makeText(VehicleEditorStep3Activity.this,
						getString(R.string.update_success), Toast.LENGTH_LONG)
						.show();

				nextStep(1);
			}

			@Override
			public void failure(RetrofitError error) {
				dialog.dismiss();
				// On failure the screen stays open and the local row keeps the values saved before
				// the request.
				Guard.handleError(VehicleEditorStep3Activity.this, error);
			}
		});
	}

	/**
	 * Finishes with RESULT_OK and an empty Intent, so the caller learns only that the step
	 * completed.
	 */
	private void nextStep(int targetPosition) {
		Intent data = new Intent();
		setResult(Activity.RESULT_OK, data);

		finish();
		overridePendingTransition(R.anim.abc_slide_in_bottom,
				R.anim.slide_out_bottom);

	}

	private int tag = 0;

	@Override
	protected void onResumeFragments() {
		tag = 0;
		super.onResumeFragments();
	}
}
