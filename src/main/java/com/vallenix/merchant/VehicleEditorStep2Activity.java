/*
 * Runs the second step of a vehicle editor. It loads a vehicle by the row id passed in the intent
 * and shows its VIN, model, price, mileage, colors, dates and description as a list of item
 * configs. The items are built once in onCreate and handed to ItemsAdapter. Later edits from the
 * date picker, model selector, VIN scanner, VIN recognition dialog and description editor return
 * through adapter.updateValueForKey, aimed by the shared itemKey field. Only the next-step menu
 * action copies item values into the vehicle, saves it and opens step three.
 */
package com.vallenix.merchant;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import com.vallenix.merchant.adpaters.ItemsAdapter;
import com.vallenix.merchant.awesome.DrawableAwesome;
import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.dialogs.DatePickerFragment;
import com.vallenix.merchant.dialogs.VehicleDescriptionEditDialog;
import com.vallenix.merchant.dialogs.VinRecognitionDialog;
import com.vallenix.merchant.domain.VehicleDescHighlight;
import com.vallenix.merchant.domain.VehicleDescIndividual;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.domain.ui.ItemConfig;
import com.vallenix.merchant.domain.ui.ItemDatePickerConfig;
import com.vallenix.merchant.domain.ui.ItemEditTextWithActionButtonConfig;
import com.vallenix.merchant.domain.ui.ItemSelectorConfig;
import com.vallenix.merchant.utils.CollectionUtils;
import com.vallenix.merchant.utils.DateUtils;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VehicleEditorStep2Activity extends BaseActivity implements
		AdapterView.OnItemClickListener,
		DatePickerFragment.OnDateSelectedListener,
		VehicleDescriptionEditDialog.onDoneListener,
		ItemEditTextWithActionButtonConfig.OnActionListener {

	/**
	 * Request code for step three; a RESULT_OK reply closes this screen and passes the same result
	 * and data back.
	 */
	private static final int STEP3 = 201;
	private static final int REQUEST_CODE_SCAN_VIN_BARCODE = 300;
	private static final int REQUEST_CODE_DESCRIPTION = 301;
	/**
	 * Used both for the model selector and for the description editor, so both replies arrive in
	 * the same onActivityResult branch.
	 */
	public static final int REQUEST_CODE_VEHICLE_MODEL = 200;

	private ValleNixDBHelper dbHelper;
	private ListView listView;
	/**
	 * Row passed in the intent; used to load the vehicle, to save it on next step, and forwarded
	 * to step three.
	 */
	private long rowId;
	private DatePickerFragment datePickerFragment;
	/**
	 * Key of the item that the next date pick, scan or returned result should write to; set before
	 * a dialog or activity opens and reset to "" by several callbacks afterwards.
	 */
	private String itemKey;
	/**
	 * In-memory vehicle that the next-step handler and the description result change before it is
	 * saved with updateVehicle.
	 */
	private Vehicle vehicle;

	private ItemsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_editor_step2);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		dbHelper = new ValleNixDBHelper(this);
		listView = (ListView) findViewById(R.id.listView);

		getActionBar().setTitle(getString(R.string.basic_info));

		// Defaults to 0 when the extra is missing; the lookup may then return null, which is
		// handled just below.
		rowId = getIntent().getLongExtra("rowId", 0l);
		vehicle = dbHelper.findVehicleByRowId(rowId);
		if (vehicle == null) {
			// With no stored row, the item values below are read from Vehicle.NULL instead of a
			// null reference.
			vehicle = Vehicle.NULL;
		}
		List<ItemConfig> items = new ArrayList<ItemConfig>();
		// VIN row: at most 17 characters, checked by VINCharacterFilter. The visible-password
		// variation with NO_SUGGESTIONS stops the keyboard from autocorrecting. Both action
		// buttons report to onAction.
		items.add(new ItemConfig.Builder()
				.key("vin")
				.label(getString(R.string.vin_label))
				.hint(getString(R.string.vin_input_hint))
				.inputFilters(new InputFilter[] { new InputFilter.AllCaps() })
				.value(vehicle.getVin())
				.actionButtonText("查询")
				.inputType(
						InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
								| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
								| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
				.onActionListener(this)
				.inputFilters(
						new InputFilter[] {
								new InputFilter.LengthFilter(17),
								new StringUtils.VINCharacterFilter() })
				.buildEditTextActionButtonConfig());

		// The model selector stores levelId as its value and carries brand, yearGroup, saleName
		// and series as extras, which the next-step handler copies into the vehicle's spec.
		items.add(new ItemConfig.Builder()
				.key("levelId")
				.label(getString(R.string.vehicle_model_label))
				.value(vehicle.getSpec().getLevelId())
				.hint(getString(R.string.vehicle_model_hint))
				.addExtra("brand", vehicle.getSpec().getBrand())
				.addExtra("yearGroup", vehicle.getSpec().getYearGroup())
				.addExtra("saleName", vehicle.getSpec().getSaleName())
				.addExtra("series", vehicle.getSpec().getSeries())
				.displayValue(vehicle.getSpec().getDisplayValue())
				.buildSelectorConfig());

		// The switch holds its state as a yes/no string; on save it is turned back into a boolean
		// with yesNoToBool.
		items.add(new ItemConfig.Builder()
				.key("quotedPriceIncludeTransferFee")
				.label(getString(R.string.quoted_price_transfer_fee_label))
				.value(
						StringUtils.boolToStringYesNo(vehicle.getPrice()
								.isQuotedPriceIncludeTransferFee()))
				.buildSwitchConfig());

		// Price is free decimal text of at most 6 characters, for example "12.345". It is only
		// checked when next step is pressed.
		items.add(new ItemConfig.Builder()
				.key("quotedPrice")
				.label(getString(R.string.quoted_price_label))
				.caption(getString(R.string.quoted_price_caption))
				.hint(getString(R.string.quoted_price_input_hint))
				.inputFilters(new InputFilter[] { new InputFilter.LengthFilter(6) })
				.value(vehicle.getPrice().getQuotedPriceByTenGrand())
				.inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
				.buildEditTextConfig());

		// Mileage follows the same pattern with a 5-character limit, for example "3.25".
		items.add(new ItemConfig.Builder()
				.key("mileage")
				.label(getString(R.string.mileage_label))
				.hint(getString(R.string.mileage_input_hint))
				.caption(getString(R.string.mileage_caption))
				.inputFilters(new InputFilter[] { new InputFilter.LengthFilter(5) })
				.value(vehicle.getSummary().getMileageByTenKm())
				.inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
				.buildEditTextConfig());

		// Each option list pairs a keys array with a labels array; the color list also takes the
		// icon TypedArray.
		List<Map<String, String>> purposes = CollectionUtils.toMapList(
				getResources().getStringArray(R.array.purpose_keys), getResources()
						.getStringArray(R.array.purpose_labels));

		TypedArray colorIcons = getResources().obtainTypedArray(R.array.color_icons);

		List<Map<String, String>> colors = CollectionUtils.toMapList(getResources()
				.getStringArray(R.array.color_keys), getResources().getStringArray(
				R.array.color_labels), colorIcons);

		List<Map<String, String>> interiorColors = CollectionUtils.toMapList(getResources()
				.getStringArray(R.array.interior_color_keys), getResources().getStringArray(
				R.array.interior_color_labels));

		// An empty stored purpose falls back to "personal", and an empty interior falls back to
		// "light", so both radio groups start with a choice.
		items.add(new ItemConfig.Builder()
				.key("purpose")
				.label(getString(R.string.purpose_label))
				.radioGroupData(purposes)
				.value(
						TextUtils.isEmpty(vehicle.getSummary().getPurpose()) ? "personal"
								: vehicle.getSummary().getPurpose())
				.buildRadioGroupConfig());

		items.add(new ItemConfig.Builder()
				.key("color")
				.label(getString(R.string.vehicle_color_label))
				.spinnerData(colors).value(vehicle.getSummary().getColor())
				.buildSpinnerConfig());

		items.add(new ItemConfig.Builder()
				.key("interior")
				.label(getString(R.string.vehicle_interior_color_label))
				.radioGroupData(interiorColors)
				.value(
						TextUtils.isEmpty(vehicle.getSummary().getInterior()) ? "light" : vehicle
								.getSummary().getInterior()).buildRadioGroupConfig());

		// Dates are held as strings and edited only through the date picker opened in onItemClick.
		items.add(new ItemConfig.Builder()
				.key("registrationDate")
				.label(getString(R.string.registration_date_label))
				.value(vehicle.getVehicleDate().getRegistrationDate())
				.buildDatePickerConfig());

		items.add(new ItemConfig.Builder()
				.key("inspectionDate")
				.label(getString(R.string.inspection_date_label))
				.value(vehicle.getVehicleDate().getInspectionDate())
				.buildDatePickerConfig());

		// The description is a multi-line selector, not an edit field, so tapping it opens the
		// description editor activity.
		items.add(new ItemConfig.Builder()
				.key("fullDesc")
				.label(getString(R.string.full_desc_label))
				.hint(getString(R.string.full_desc_input_hint))
				.singleLine(false)
				.value(vehicle.getDesc().getDetail())
				.displayValue(vehicle.getDesc().getDetail())
				.buildSelectorConfig());

		// The adapter keeps the items list; every later read and update of item values goes
		// through it.
		adapter = new ItemsAdapter(items, this);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is sent to back() so the caller gets RESULT_CANCELED and the slide animation runs;
		// returning true stops default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void back() {
		setResult(RESULT_CANCELED);
		finish();
		// Called right after finish() so it sets the animation used when this screen leaves.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.editor, menu);
		MenuItem item = menu.findItem(R.id.action_next_step);
		// Replaces the menu's next-step icon with an icon-font chevron drawable.
		item.setIcon(new DrawableAwesome.DrawableAwesomeBuilder(this, R.string.fa_chevron_right).build());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Closes the database helper before the activity is torn down.
		dbHelper.close();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home returns true directly. Next step breaks out of the switch, and the result of the
		// superclass call is then returned.
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			back();
			return handled;
		case R.id.action_next_step:
			// The loop checks every item without stopping at the first failure, so all error
			// messages show at once.
			boolean hasError = false;
			List<ItemConfig> items = adapter.getData();
			for (ItemConfig itemData : items) {
				String value = itemData.getValue();
				String key = itemData.getKey();

				// Clears any message left from an earlier attempt, including on items such as
				// purpose that are never validated.
				itemData.setErrorMessage("");

				// VIN is optional: empty text clears the stored VIN, while non-empty text must
				// pass isValidVIN or the save is blocked.
				if (key.equals("vin")) {
					if (StringUtils.hasText(value)) {
						if (StringUtils.isValidVIN(value)) {
							vehicle.setVin(value);
							itemData.clearErrorMessage();
						} else {
							hasError = true;
							itemData.setErrorMessage(getString(R.string.error_msg_invalid_vin));
						}
					} else {
						vehicle.setVin("");
						itemData.clearErrorMessage();
					}
				}

				// A model is required. The extras are joined with "" so that they become strings;
				// a missing extra key becomes the text "null".
				if (key.equals("levelId")) {
					if (StringUtils.hasText(value)) {
						vehicle.getSpec().setLevelId(value);
						if (itemData.getExtra() != null) {
							vehicle.getSpec().setBrand("" + itemData.getExtra().get("brand"));
							vehicle.getSpec()
									.setYearGroup("" + itemData.getExtra().get("yearGroup"));
							vehicle.getSpec().setSaleName("" + itemData.getExtra().get("saleName"));
							vehicle.getSpec().setSeries("" + itemData.getExtra().get("series"));
						}
						itemData.clearErrorMessage();
					} else {
						hasError = true;
						itemData.setErrorMessage(getString(R.string.error_msg_vehicle_model));
					}
				}

				// Price and mileage are validated as raw strings and stored through the ByTenGrand
				// and ByTenKm setters.
				if (key.equals("quotedPrice")) {
					if (!StringUtils.isValidPrice(value)) {
						hasError = true;
						itemData.setErrorMessage(getString(R.string.error_msg_quoted_price));
					} else {
						vehicle.getPrice().setQuotedPriceByTenGrand(value);
						itemData.clearErrorMessage();
					}
				}

				if (key.equals("mileage")) {
					if (!StringUtils.isValidMileage(value)) {
						hasError = true;
						itemData.setErrorMessage(getString(R.string.error_msg_mileage));
					} else {
						vehicle.getSummary().setMileageByTenKm(value);
						itemData.clearErrorMessage();
					}
				}

				// Purpose and the transfer-fee switch are written without checks.
				if (key.equals("purpose")) {
					vehicle.getSummary().setPurpose(value);
				}

				// Color, interior, both dates and the description are required; an empty value
				// blocks the save with a field-specific message.
				if (key.equals("color")) {
					if (StringUtils.hasText(value)) {
						vehicle.getSummary().setColor(value);
						itemData.clearErrorMessage();
					} else {
						hasError = true;
						itemData.setErrorMessage(getString(R.string.error_color));
					}
				}

				if (key.equals("interior")) {
					if (StringUtils.hasText(value)) {
						vehicle.getSummary().setInterior(value);
						itemData.clearErrorMessage();
					} else {
						hasError = true;
						itemData.setErrorMessage(getString(R.string.error_interior_color));
					}
				}

				if (key.equals("registrationDate")) {
					if (StringUtils.hasText(value)) {
						vehicle.getVehicleDate().setRegistrationDate(value);
						itemData.clearErrorMessage();
					} else {
						hasError = true;
						itemData.setErrorMessage(getString(R.string.error_registration_date));
					}
				}

				if (key.equals("inspectionDate")) {
					if (StringUtils.hasText(value)) {
						vehicle.getVehicleDate().setInspectionDate(value);
						itemData.clearErrorMessage();
					} else {
						hasError = true;
						itemData.setErrorMessage(getString(R.string.error_inspection_date));
					}
				}

				if (key.equals("fullDesc")) {
					if (StringUtils.hasText(value)) {
						vehicle.getDesc().setDetail(value);
						itemData.clearErrorMessage();
					} else {
						hasError = true;
						itemData.setErrorMessage(getString(R.string.error_full_desc));
					}
				}

				if (key.equals("quotedPriceIncludeTransferFee")) {
					vehicle.getPrice().setQuotedPriceIncludeTransferFee(
							StringUtils.yesNoToBool(value));
				}

			}

			// On error nothing is saved and the list redraws to show the messages. Fields that
			// passed have already been copied into vehicle in memory.
			if (hasError) {
				adapter.refresh(items);
				return handled;
			} else {
				// Saved before moving on, because step three receives only rowId and not the
				// vehicle object.
				dbHelper.updateVehicle(rowId, vehicle);
				/** 车架号不为空，直接进入下一步 **/
				if (StringUtils.hasText(vehicle.getVin())) {
					// A filled VIN goes straight to step three; an empty one first asks for
					// confirmation.
					Intent intent = new Intent(getApplicationContext(),
							VehicleEditorStep3Activity.class);
					intent.putExtra("rowId", rowId);
					startActivityForResult(intent, STEP3);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				} else {
					/** 车架号为空，询问是否继续 */
					new AlertDialog.Builder(this).setTitle("温馨提示")
							.setMessage("确定不填车架号么？填写车架号可直接提升车辆排名！")
							.setPositiveButton("去填写", null)
							.setNegativeButton("下一步", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// "去填写" has no listener and only dismisses the dialog, leaving
									// the user here. "下一步" opens step three exactly as the VIN
									// branch does.
									Intent intent = new Intent(getApplicationContext(),
											VehicleEditorStep3Activity.class);
									intent.putExtra("rowId", rowId);
									startActivityForResult(intent, STEP3);
									overridePendingTransition(R.anim.slide_in_left,
											R.anim.slide_out_right);
								}
							}).create().show();
				}
			}

			break;
		}

		// Reached only by the next-step case and by ids that no case handles.
		handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Every adapter item is an ItemConfig, so the cast holds before the subtype checks below.
		Object item = adapterView.getItemAtPosition(position);
		ItemConfig itemData = (ItemConfig) item;
		// Recorded so the callback that later fires (date, model, description) knows which item to
		// update.
		itemKey = itemData.getKey();
		if (item instanceof ItemDatePickerConfig) {

			// One fragment is created and reused, and its listener is set only at creation. Min
			// and max dates set below persist across uses.
			if (datePickerFragment == null) {
				datePickerFragment = new DatePickerFragment();
				datePickerFragment.setOnDateSelectedListener(this);
			}

			if ("registrationDate".equals(itemKey)) {
				// Registration dates run from the epoch (0 ms) up to DateUtils' registration
				// limit.
				datePickerFragment.setMinDate(0);
				datePickerFragment.setMaxDate(DateUtils.getRegistrationDateLimitation());
			}
			// The inspection minimum becomes the registration date when one is set. Otherwise the
			// reused fragment keeps whatever minimum it had before, such as 0.
			if ("inspectionDate".equals(itemKey)) {
				ItemsAdapter itemsAdapter = (ItemsAdapter) adapterView.getAdapter();
				ItemConfig registrationItem = itemsAdapter.getItemForKey("registrationDate");
				if (registrationItem != null) {
					if (StringUtils.hasText(registrationItem.getValue())) {
						datePickerFragment
								.setMinDate(DateUtils.parseToDate(registrationItem.getValue()).getTime());
					}
				}
				datePickerFragment.setMaxDate(DateUtils.getInspectionDateLimitation());
			}

			// After showing, the picker is moved to the item's current date. If the value is empty
			// or formatToArray returns null, the picker keeps its own position.
			datePickerFragment.show(getSupportFragmentManager(), "datePicker");

			String value = itemData.getValue();
			if (StringUtils.hasText(value)) {
				int[] date = DateUtils.formatToArray(value);
				if (date != null) {
					datePickerFragment.updateDate(date[0], date[1], date[2]);
				}
			}
		}

		// A vehicle that already has an id cannot change its model; a message is shown and no
		// selector opens.
		if (itemData instanceof ItemSelectorConfig && "levelId".equals(itemKey)) {

			if (StringUtils.hasText(vehicle.getId())) {
				Guard.showMessage(this, R.string.msg_cannot_modify_model_for_online_vehicle);
				return;
			}

			Intent intent = new Intent(this, VehicleModelSelectorActivity.class);
			startActivityForResult(intent, REQUEST_CODE_VEHICLE_MODEL);
			overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
		}

		// 车源描述编辑
		if (itemData instanceof ItemSelectorConfig && "fullDesc".equals(itemKey)) {
			// Sends the current text plus the individual and highlight lists. The editor's reply
			// is recognised by its result code, not its request code.
			Intent intent = new Intent(this,
					com.vallenix.merchant.VehicleDescriptionEditActivity.class);
			intent.putExtra("content", itemData.getValue());
			intent.putExtra("individualList", (Serializable) vehicle.getDesc().getIndividualList());
			intent.putExtra("highlightList", (Serializable) vehicle.getDesc().getHighlightList());
			startActivityForResult(intent, REQUEST_CODE_VEHICLE_MODEL);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Two replies share this request code. RESULT_OK means a model was picked;
		// REQUEST_CODE_DESCRIPTION used as the result code means the description was edited.
		if (requestCode == REQUEST_CODE_VEHICLE_MODEL) {
			if (RESULT_OK == resultCode) {
				// When the selector returns, itemKey still holds "levelId" from the click that
				// opened it.
				String levelId = data.getStringExtra("levelId");
				String label = data.getStringExtra("label");
				String brand = data.getStringExtra("brand");
				String yearGroup = data.getStringExtra("yearGroup");
				String saleName = data.getStringExtra("saleName");
				String series = data.getStringExtra("series");
				Map<String, Object> extra = new HashMap<String, Object>();
				extra.put("brand", brand);
				extra.put("yearGroup", yearGroup);
				extra.put("saleName", saleName);
				extra.put("series", series);
				// The label becomes the displayed text, and the extras are what the next-step
				// handler later copies into the spec.
				adapter.updateValueForKey(itemKey, levelId, label, extra);

			}

			// 车源描述录入
			if (REQUEST_CODE_DESCRIPTION == resultCode) {
				String content = data.getExtras().getString("newcontent");

				// The new text is both value and display value. The two lists are set straight
				// onto vehicle and are saved with it at next step.
				adapter.updateValueForKey(itemKey, content, content, new HashMap<String, Object>());
				itemKey = "";
				// 特色
				vehicle.getDesc().setIndividualList(
						(List<VehicleDescIndividual>) data.getSerializableExtra("newindividual"));
				// 卖点
				vehicle.getDesc().setHighlightList(
						(List<VehicleDescHighlight>) data.getSerializableExtra("newhighlight"));
			}

		}

		if (requestCode == REQUEST_CODE_SCAN_VIN_BARCODE) {
			if (resultCode == RESULT_OK) {
				String contents = data.getStringExtra("SCAN_RESULT");
				String format = data.getStringExtra("SCAN_RESULT_FORMAT");
				// The scan result goes to the item that onAction recorded, which is the VIN row.
				adapter.updateValueForKey(itemKey, contents);
			}
		}

		if (requestCode == STEP3) {
			if (resultCode == RESULT_OK) {
				// Passes step three's success back and closes, so the whole editor chain unwinds
				// to its caller.
				setResult(RESULT_OK, data);
				finish();
			}
		}

	}

	@Override
	public void onDateSelected(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

		// DatePicker months start at 0, so 1 is added; picking March gives monthOfYear 2 and a
		// stored month of 3.
		String value = DateUtils.formatISO8601(year, monthOfYear + 1, dayOfMonth);
		adapter.updateValueForKey(itemKey, value);

		if ("registrationDate".equals(itemKey)) {
			// Choosing a registration date always recomputes and overwrites the inspection date
			// from it.
			String inspectionDate = DateUtils.calculateRegularInspectionDateByRegistration(value);
			adapter.updateValueForKey("inspectionDate", inspectionDate);
		}

		itemKey = "";
	}

	@Override
	public void onDateClean() {

		String value = "";
		// Clearing the registration date also clears the inspection date, since that date is
		// derived from it.
		adapter.updateValueForKey(itemKey, value);

		if ("registrationDate".equals(itemKey)) {
			adapter.updateValueForKey("inspectionDate", value);
		}

		itemKey = "";

	}

	@Override
	public void onDone(String content) {
		// Dialog text replaces both the value and the display value of the recorded item, then the
		// target is reset.
		adapter.updateValueForKey(itemKey, content, content, new HashMap<String, Object>());
		itemKey = "";
	}

	@Override
	public void onAction(final int who, ItemConfig itemData) {
		if ("vin".equals(itemData.getKey())) {
			// The suffix button opens VIN recognition, and only for a VIN that passes the format
			// check; the prefix button starts the barcode scanner.
			if (who == ItemEditTextWithActionButtonConfig.SUFFIX_ACTION_BUTTON) {
				String vin = itemData.getValue();
				if (StringUtils.hasText(vin) && StringUtils.isValidVIN(vin)) {
					openVinRecognition(itemData);
				} else {
					Toast.makeText(this, R.string.error_msg_invalid_vin, Toast.LENGTH_LONG).show();
				}
			}

			// Only the scanner path sets itemKey, because its reply arrives later in
			// onActivityResult. The recognition dialog writes directly to "levelId".
			if (who == ItemEditTextWithActionButtonConfig.PREFIX_ACTION_BUTTON) {
				itemKey = itemData.getKey();
				Intent intent = new Intent(this, VinBarcodeScannerActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SCAN_VIN_BARCODE);
			}
		}

	}

	/**
	 * Opens a dialog seeded with the VIN item's key and text. A chosen spec fills the model row
	 * unless the vehicle already has an id.
	 */
	private void openVinRecognition(ItemConfig itemData) {
		VinRecognitionDialog vinRecognitionDialog = new VinRecognitionDialog();

		vinRecognitionDialog.setListener(new VinRecognitionDialog.OnChoiceMadeListener() {

			@Override
			public void onSelected(String key, com.vallenix.merchant.domain.Vehicle.Spec spec) {
				if (StringUtils.hasText(vehicle.getId())) {
					Guard.showMessage(VehicleEditorStep2Activity.this,
							R.string.msg_cannot_modify_model_for_online_vehicle);
				} else {
					String levelId = spec.getLevelId();
					String label = spec.getDisplayValue();
					String brand = spec.getBrand();
					String yearGroup = spec.getYearGroup();
					String saleName = spec.getSaleName();
					String series = spec.getSeries();
					Map<String, Object> extra = new HashMap<String, Object>();
					extra.put("brand", brand);
					extra.put("yearGroup", yearGroup);
					extra.put("saleName", saleName);
					extra.put("series", series);
					// Targets "levelId" by name because itemKey is not set on this path.
					adapter.updateValueForKey("levelId", levelId, label, extra);
				}
			}
		});

		vinRecognitionDialog.setKey(itemData.getKey());
		vinRecognitionDialog.setValue(itemData.getValue());

		vinRecognitionDialog.show(getSupportFragmentManager(), "vinRecognitionDialog");
	}

}
