/*
 * Shows one vehicle's details and the actions allowed on it: a photo pager, spec fields, document
 * badges, a description with highlights, and a bottom row of buttons. The vehicle comes from the
 * static field filled by setVehicle, and onCreate runs init, which wires the buttons, fills the
 * views in populateUI and then sets button visibility and the pager in populateActionButtons.
 * Buttons open dialogs, the editor or the distribution screen for a result, and onActivityResult
 * reloads the vehicle and then re-inits, queues an upload or calls the distribute API. Upload
 * progress returns as bus events, received only between onResume and onPause, that drive the
 * shared progress dialog.
 */
package com.vallenix.merchant;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.dialogs.AdjustPriceDialog;
import com.vallenix.merchant.dialogs.SetToOfflineDialog;
import com.vallenix.merchant.dialogs.SocialShareDialog;
import com.vallenix.merchant.domain.ApiListResult;
import com.vallenix.merchant.domain.ApiResult;
import com.vallenix.merchant.domain.Consts;
import com.vallenix.merchant.domain.DistributionJob;
import com.vallenix.merchant.domain.DistributionRequest;
import com.vallenix.merchant.domain.Photo;
import com.vallenix.merchant.domain.User;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.domain.VehicleDescHighlight;
import com.vallenix.merchant.http.MerchantService;
import com.vallenix.merchant.tasks.VehicleUploadFailureEvent;
import com.vallenix.merchant.tasks.VehicleUploadPhase;
import com.vallenix.merchant.tasks.VehicleUploadProgressEvent;
import com.vallenix.merchant.tasks.VehicleUploadQueueSizeEvent;
import com.vallenix.merchant.tasks.VehicleUploadSuccessEvent;
import com.vallenix.merchant.tasks.VehicleUploadTask;
import com.vallenix.merchant.tasks.VehicleUploadTaskQueue;
import com.vallenix.merchant.utils.CollectionUtils;
import com.vallenix.merchant.utils.DateUtils;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as its own SetToOfflineDialog listener: openSetToOfflineDialog puts this activity into the
 * dialog's arguments, and the dialog's choice arrives in onDone.
 */
public class VehicleViewActivity extends BaseActivity implements
		SetToOfflineDialog.OnChoiceMadeListener {
	/**
	 * Log tag, used here only for the upload queue size message.
	 */
	private static final String TAG = "Merchant:VehicleViewActivity";
	/**
	 * Static, so every instance of this screen shows the same vehicle. setVehicle must be called
	 * before the activity starts, because init reads it right away; it is also kept in the saved
	 * state.
	 */
	private static Vehicle vehicle;
	/**
	 * Purpose key to display label, built in init from two parallel resource arrays; populateUI
	 * shows the label for the vehicle's purpose key.
	 */
	private Map<String, String> purposes;

	/**
	 * Color key to display label, built the same way and read by populateUI for the summary color.
	 */
	private Map<String, String> colors;

	private Map<String, String> interiorColors;

	/**
	 * The button fields are looked up once in setupActionButtons; populateActionButtons and its
	 * helpers only change their visibility and labels.
	 */
	private Button distributeButton;

	private Button distributeJobsButton;
	private Button substituteButton;
	private Button editButton;

	private Button deleteButton;
	/**
	 * Hidden when the intent carries forView=true, and hidden again by populateActionButtons for
	 * server vehicles that are not substituted.
	 */
	private View actionButtonsContainer;
	/**
	 * Found in populateUI rather than setupActionButtons, so populateUI must run before
	 * populateActionButtons, which sets its click listener.
	 */
	private View promotionManagement;
	/**
	 * Opened in onCreate before init needs it and closed in onDestroy; it reloads vehicles by row
	 * id and removes local drafts.
	 */
	private ValleNixDBHelper dbHelper;
	/**
	 * Must be called before the activity is started, since init dereferences the vehicle without a
	 * null check.
	 */
	public static void setVehicle(Vehicle vehicle) {
		VehicleViewActivity.vehicle = vehicle;
	}

	private ViewPager viewPager;

	/**
	 * Replaced on every populateActionButtons call, so a re-run of init after editing shows the
	 * edited photo list.
	 */
	private ScreenSlidePagerAdapter viewPagerAdapter;

	private UnderlinePageIndicator indicator;

	/**
	 * Highlight labels, indexed by position in the vehicle's highlight list; it must have at least
	 * as many entries as that list.
	 */
	private String[] highlight_array;
	/**
	 * Its label also acts as state: the click handler compares it with stop_substitute to pick the
	 * analytics event.
	 */
	private Button setOfflineButton;

	private TextView titleTxt;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A screen rebuilt after the process was killed takes its vehicle from the saved state.
		if (vehicle == null && savedInstanceState != null) {
			vehicle = (Vehicle) savedInstanceState.getSerializable("vehicle");
		}
		setContentView(R.layout.activity_vehicle_view);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		setTitle(R.string.vehicle_details);
		// Created before init, which may need the database through later clicks.
		dbHelper = new ValleNixDBHelper(this);
		// Fetched here so that onResume can register and startUploadVehicle can hand the bus to a
		// new upload queue.
		bus = ((MerchantApplication) getApplication()).getBus();
		wexinApi = MerchantService.ThirdParty.createWeixin(this);
		// init reads the static vehicle at once, so it must be non-null by this point.
		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate only when the static field has been cleared.
		outState.putSerializable("vehicle", vehicle);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Upload events posted while this screen is paused are not delivered to it, so the
		// progress dialog is not updated during that time.
		bus.register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		bus.unregister(this);
	}

	/**
	 * Runs from onCreate and again after the editor returns; each run rebuilds the maps, finds the
	 * views, re-wires the buttons and fills every field.
	 */
	private void init() {
		purposes = CollectionUtils.toMap(
				getResources().getStringArray(R.array.purpose_keys),
				getResources().getStringArray(R.array.purpose_labels));
		highlight_array = getResources().getStringArray(R.array.highlight_array);
		colors = CollectionUtils.toMap(
				getResources().getStringArray(R.array.color_keys),
				getResources().getStringArray(R.array.color_labels));

		interiorColors = CollectionUtils.toMap(
				getResources().getStringArray(R.array.interior_color_keys),
				getResources().getStringArray(R.array.interior_color_labels));

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		titleTxt = (TextView) findViewById(R.id.title);
		actionButtonsContainer = findViewById(R.id.actionButtonsContainer);
		// Defaults to false, so the action buttons show unless the caller asks for a view-only
		// screen.
		boolean forView = this.getIntent().getBooleanExtra("forView", false);
		if(forView) {
			actionButtonsContainer.setVisibility(View.GONE);
		} else {
			actionButtonsContainer.setVisibility(View.VISIBLE);
		}
		setupActionButtons();
		// Only rejected vehicles show the reject cause view; it is not hidden again here for other
		// statuses.
		if(vehicle.getStatus().isReject()) {
			TextView tv_reject_cause =  (TextView) findViewById(R.id.tv_reject_cause);
			tv_reject_cause.setVisibility(View.VISIBLE);
			// Text is "reason line, newline, remark line", with the remark shown as 无 when it is
			// null.
			final String details =  new StringBuffer().append("未通过原因：")
					.append(vehicle.getStatus().getRejectReason()).append("\n")
					.append("备注：")
					.append(vehicle.getStatus().getRejectComment()==null?"无":vehicle.getStatus().getRejectComment()).toString();
			tv_reject_cause.setText(details);
			// Tapping the short cause view shows the same text in a dialog.
			tv_reject_cause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(VehicleViewActivity.this)
							.setTitle("备注")
							.setMessage(details)
							.setPositiveButton("确定",null)
							.create()
							.show();
				}
			});
		}

		indicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
		populateUI();
		populateActionButtons();
	}

	/**
	 * Ends early on a null vehicle; otherwise sets the promotion click, the title, the button
	 * layout and the photo pager.
	 */
	private void populateActionButtons()
	{
		if (vehicle == null)
			return;
		// Opens the distribution management screen with both the server id and the whole vehicle
		// as extras.
		promotionManagement.setClickable(true);
		promotionManagement.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				Intent intent = new Intent(getContext(), DistributionManagementActivity.class);
				intent.putExtra("vehicleId", vehicle.getId());
				intent.putExtra("vehicle", vehicle);
				startActivity(intent);
			}
		});
		titleTxt.setText(vehicle.getSpec().getDisplayValue());
		if (!"prod".equalsIgnoreCase("PROD")) {
			// A double tap on the title copies the vehicle into the local database
			View.OnClickListener listener = new View.OnClickListener()
			{
				private long lastClick;

				@Override public void onClick(View v)
				{
					long current = System.currentTimeMillis();
					if (current - lastClick < 300) {
						String backedId = vehicle.getId();
						vehicle.setId(null);
						dbHelper.insertVehicle(vehicle);
						vehicle.setId(backedId);
						Guard.showMessage(getContext(), "成功复制" + vehicle.getSpec().getDisplayValue() + "到本地");
					}
					lastClick = current;
				}
			};
			titleTxt.setClickable(true);
			titleTxt.setOnClickListener(listener);
		}
		// A vehicle with a server id gets one of four layouts, chosen by substituted × offline; a
		// vehicle without one is a local draft.
		if (StringUtils.hasText(vehicle.getId())) {
			if (vehicle.isSubstituted()&&!vehicle.getStatus().isOffline()) {
				// Substituted and online: price adjustment and stop-substitute remain.
				substitutedButtons();
			} else if(vehicle.isSubstituted()&&vehicle.getStatus().isOffline()) {
				distributeButton.setVisibility(View.GONE);
				distributeJobsButton.setVisibility(View.GONE);
				final View scrollView = findViewById(R.id.scrollView);
				final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollView
						.getLayoutParams();
				// The scroll view's margins are zeroed through its existing layout params object
				// when the bottom buttons are reduced.
				params.setMargins(0, 0, 0, 0);
			}  else if(!vehicle.isSubstituted()&&!vehicle.getStatus().isOffline()) {
				// Neither substituted nor offline: every button and the button container are
				// hidden.
				distributeButton.setVisibility(View.GONE);
				distributeButton.setText(R.string.distribute);
				distributeJobsButton.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
				editButton.setText(R.string.adjust_price);
				setOfflineButton.setVisibility(View.GONE);
				setOfflineButton.setText(R.string.set_offline);
				actionButtonsContainer.setVisibility(View.GONE);
				final View scrollView = findViewById(R.id.scrollView);
				final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollView
						.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
			} else if(!vehicle.isSubstituted()&&vehicle.getStatus().isOffline()) {
				// Offline and not substituted: the distribute buttons and the whole container are
				// hidden.
				distributeButton.setVisibility(View.GONE);
				distributeJobsButton.setVisibility(View.GONE);
				actionButtonsContainer.setVisibility(View.GONE);
				final View scrollView = findViewById(R.id.scrollView);
				final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollView
						.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
			}
		} else {
			localActionButtons();
		}
		// The photo list may be null; the adapter then uses an empty list.
		List<Photo> photos = vehicle.getGallery().getAllAvailablePhotos();
		viewPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager(),
				photos);

		// Taps on any page open the full gallery.
		viewPagerAdapter
				.setListener(new ScreenSlidePageFragment.OnClickListener() {

					@Override
					public void onClick(String key, String url, String pageInfo) {
						openGalleryView(key, url, pageInfo);
					}
				});

		viewPager.setAdapter(viewPagerAdapter);

		// The indicator is attached after the adapter is set, so it reads the current page count.
		indicator.setViewPager(viewPager);
	}

	/**
	 * Relabels the shared edit and offline buttons for a substituted vehicle; the offline label is
	 * later read by its click handler.
	 */
	private void substitutedButtons() {
		distributeJobsButton.setVisibility(View.GONE);
		editButton.setVisibility(View.VISIBLE);
		editButton.setText(R.string.adjust_price);
		setOfflineButton.setVisibility(View.VISIBLE);
		setOfflineButton.setText(R.string.stop_substitute);
	}

	/**
	 * Local-draft layout: edit opens the full editor, delete and substitute show, and distribute
	 * shows only when the logged-in user is not a substitute user.
	 */
	private void localActionButtons() {
		editButton.setVisibility(View.VISIBLE);
		editButton.setText(R.string.edit_vehicle);
		deleteButton.setVisibility(View.VISIBLE);
		if(!PreferencesUtils.readUser(this).isSubstituted()) {
			distributeButton.setVisibility(View.VISIBLE);
		}
		substituteButton.setVisibility(View.VISIBLE);
		distributeJobsButton.setVisibility(View.GONE);
	}

	/**
	 * Each listener reads the static vehicle at click time, so a vehicle reloaded after editing or
	 * changed by a dialog is used without re-wiring.
	 */
	private void setupActionButtons() {
		distributeButton = (Button) findViewById(R.id.distribute_btn);
		distributeJobsButton = (Button) findViewById(R.id.distribution_jobs_btn);
		substituteButton = (Button) findViewById(R.id.substitute_btn);
		editButton = (Button) findViewById(R.id.edit_btn);
		deleteButton = (Button) findViewById(R.id.delete_btn);
		setOfflineButton = (Button) findViewById(R.id.set_offline_btn);
		setOfflineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(setOfflineButton.getText().toString().equals(getString(R.string.stop_substitute))) {
					MobclickAgent.onEvent(getApplicationContext(),getString(R.string.OfflineSubstitute));
				} else {
					MobclickAgent.onEvent(getApplicationContext(),getString(R.string.OfflinePrivate));
				}
				// This button always asks for the offline state; the dialog also gets the
				// vehicle's substituted flag.
				openSetToOfflineDialog(vehicle, true);
			}
		});

		substituteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only local drafts can be substituted; a tap on a server vehicle does nothing.
				if (!StringUtils.hasText(vehicle.getId())) {
					// A draft marked locked in preferences is refused with a message.
					if (PreferencesUtils.isVehicleLocked(getContext(),
							vehicle.get_id())) {
						Guard.showMessage(getContext(),R.string.locked_vehicle);
					} else {
						MobclickAgent.onEvent(getApplicationContext(),getString(R.string.CollectSubstituteVehicle));

						startSubstitute();
					}
				}
			}
		});

		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A server vehicle only gets a price adjustment. A local draft opens the full
				// editor, whose result comes back as request EDIT_VEHICLE.
				if (StringUtils.hasText(vehicle.getId())) {
					MobclickAgent.onEvent(getApplicationContext(),getString(R.string.UpdatePrice));

					openAdjustPriceDialog(vehicle);
				} else {
					MobclickAgent.onEvent(getApplicationContext(),getString(R.string.CollectUpdateVehicle));

					startEditor(vehicle.get_id());
				}
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirmation decides between a local and a server delete.
				confirmDeleteVehicle(vehicle);
			}
		});

		distributeJobsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VehicleViewActivity.this, DistributionManagementActivity.class);
				intent.putExtra("vehicleId", vehicle.getId());
				intent.putExtra("vehicle", vehicle);
				startActivity(intent);
				overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
			}
		});

		distributeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A server vehicle goes straight to account selection
				// (DISTRIBUTION_DIALOG_FOR_SEND). A local draft must be unlocked and complete first;
				// an incomplete one is sent to the editor instead.
				if (StringUtils.hasText(vehicle.getId())) {
					showDistributeDialogForSend(vehicle.getId());
				} else {
					if (PreferencesUtils.isVehicleLocked(getContext(),
							vehicle.get_id())) {
						Guard.showMessage(getContext(),
								R.string.locked_vehicle);
					} else {
						if (!vehicle.isIntegral()) {
							showCompleteInfoDialog();
						} else {
							if(!StringUtils.hasText(vehicle.getId())) {
								MobclickAgent.onEvent(getApplicationContext(),getString(R.string.CollectSendVehicle));

								showDistributeDialog(vehicle.get_id());
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Chooses by the user's substitute status: "invalid" opens the intro screen, "expired" the
	 * pause screen, and any other value asks for confirmation. The status must be non-null, since
	 * equals is called on it.
	 */
	private void startSubstitute() {
		User user = PreferencesUtils.readUser(getContext());
		if (user.getSubstituteUser().getStatus().equals("invalid")) {
			Intent intent = new Intent(getContext(),
					SubstituteIntroActivity.class);
			startActivity(intent);
		} else if (user.getSubstituteUser().getStatus().equals("expired")) {
			Intent intent = new Intent(getContext(),
					SubstitutePauseActivity.class);
			startActivity(intent);
		} else {
			// Example: 3 occupied and 10 substitute positions give the text "目前剩余车位3/10" followed
			// by the question.
			String msg = "目前剩余车位"
					+ user.getVehicleStatistics().getOccupiedPosition() + "/"
					+ user.getVehicleStatistics().getSubstitutePosition()
					+ ", \n是否确认将此车代运营？";
			AlertDialog alertDialog = new AlertDialog.Builder(getContext())
					.setNegativeButton(R.string.action_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// A substitute upload; no share accounts are passed.
									startUploadVehicle(VehicleUploadTask.UPLOAD_AND_SUBSTITUTE_VEHICLE, null);
								}
							})
					.setTitle(R.string.msg_dialog_noctice).setMessage(msg)
					.create();
			alertDialog.show();
		}
	}

	/**
	 * Hands the photo list to the gallery through its static setter before starting it; the tapped
	 * photo's key and the vehicle title go as extras.
	 */
	private void openGalleryView(String key, String url, String pageInfo) {
		List<Photo> photos = vehicle.getGallery().getAllAvailablePhotos();
		GalleryViewActivity.setPhotos(photos);
		Intent intent = new Intent(getContext(), GalleryViewActivity.class);
		intent.putExtra("key", key);
		intent.putExtra("title", vehicle.getSpec().getDisplayValue());
		startActivity(intent);
	}

	/**
	 * Fills every detail field from the vehicle, falling back to the logged-in user for contact
	 * data.
	 */
	private void populateUI() {
		promotionManagement = findViewById(R.id.promotion_management);
		// Promotion management only shows for a vehicle with a server id that is not substituted.
		if (vehicle.getId() == null || vehicle.isSubstituted()) {
			promotionManagement.setVisibility(View.GONE);
		} else {
			promotionManagement.setVisibility(View.VISIBLE);
		}
		List<DistributionJob> jobs = vehicle.getShareJobList();
		if (jobs != null) {
			// The warning icon appears when any share job's last history entry is not a success; a
			// job with no history is skipped.
			for (DistributionJob job : jobs) {
				if (job.getLastHistory() != null && !job.getLastHistory().isSuccess()) {
					((ImageView) promotionManagement.findViewById(R.id.vv_warning_icon))
							.setVisibility(View.VISIBLE);
				}
			}
		}

		TextView priceTxt = (TextView) findViewById(R.id.vv_price_txt);
		TextView view = (TextView) findViewById(R.id.vv_new_price_txt);
		TextView lastUpdated = (TextView) findViewById(R.id.vv_last_updated_txt);

		// The price is in units of ten thousand; an empty price leaves only the "￥" sign. Example:
		// "12.5" shows as "￥12.5" followed by the quoted price caption.
		String quotedPrice = vehicle.getPrice().getQuotedPriceByTenGrand();
		quotedPrice = StringUtils.hasText(quotedPrice) ? quotedPrice + getString(R.string.quoted_price_caption) : "";
		priceTxt.setText("￥" + quotedPrice);
		lastUpdated.setText(DateUtils.formatPrettyTime(vehicle.getUpdateAt()));

		TextView registrationDateTxt = (TextView) findViewById(R.id.vv_registration_date_txt);
		TextView purposeTxt = (TextView) findViewById(R.id.vv_purpose_txt);
		TextView mileageTxt = (TextView) findViewById(R.id.vv_mileage_txt);
		TextView maintenanceTxt = (TextView) findViewById(R.id.vv_maintenance_txt);
		TextView colorTxt = (TextView) findViewById(R.id.vv_color_txt);
		TextView transferTimesTxt = (TextView) findViewById(R.id.vv_transfer_times_txt);
		TextView compulsoryInsuranceTxt = (TextView) findViewById(R.id.vv_compulsory_insurance_txt);
		TextView accidentTxt = (TextView) findViewById(R.id.vv_accident_txt);
		TextView commercialInsuranceTxt = (TextView) findViewById(R.id.vv_commercial_insurance_txt);
		TextView inspectionDateTxt = (TextView) findViewById(R.id.vv_inspection_date_txt);

		registrationDateTxt.setText(DateUtils.formatToYearMonthCN(vehicle
				.getVehicleDate().getRegistrationDate()));
		purposeTxt.setText(purposes.get(vehicle.getSummary().getPurpose()));

		// Mileage follows the same rule: a value gets its caption appended, an empty one shows
		// nothing.
		String mileage = vehicle.getSummary().getMileageByTenKm();
		mileage = StringUtils.hasText(mileage) ? mileage + getString(R.string.mileage_caption) : "";
		mileageTxt.setText(mileage);

		maintenanceTxt.setText(StringUtils.boolToDisplay(vehicle.getSummary()
				.isMaintenance()));
		colorTxt.setText(colors.get(vehicle.getSummary().getColor()));
		transferTimesTxt.setText(vehicle.getSummary().getTradeTimes()
				+ getString(R.string.trade_times_caption));
		compulsoryInsuranceTxt.setText(DateUtils
				.formatToYearMonthCN(vehicle.getVehicleDate()
						.getCompulsoryInsuranceExpireDate()) == "" ? "无"
				: DateUtils.formatToYearMonthCN(vehicle.getVehicleDate()
						.getCompulsoryInsuranceExpireDate()));

		accidentTxt.setText(StringUtils.boolToDisplay(vehicle.getSummary()
				.isAccident()));
		commercialInsuranceTxt
				.setText(DateUtils.formatToYearMonthCN(vehicle.getVehicleDate()
						.getCommercialInsuranceExpireDate()) == "" ? "无"
						: DateUtils.formatToYearMonthCN(vehicle
						.getVehicleDate()
						.getCommercialInsuranceExpireDate()));

		inspectionDateTxt.setText(DateUtils.formatToYearMonthCN(vehicle
				.getVehicleDate().getInspectionDate()));

		TextView contactNameTxt = (TextView) findViewById(R.id.vv_contact_name_txt);
		TextView contactMobileTxt = (TextView) findViewById(R.id.vv_contact_mobile_txt);
		// Contact name and mobile fall back to the logged-in user's name and public phone when the
		// vehicle has none.
		User user = PreferencesUtils.readUser(getContext());
		contactNameTxt.setText(StringUtils.hasText(vehicle.getContactName()) ? vehicle
				.getContactName() : user.getName());

		contactMobileTxt
				.setText(StringUtils.hasText(vehicle.getContactMobile()) ? vehicle
						.getContactMobile() : user.getPublicPhone());

		TextView purchaseTaxTxt = (TextView) findViewById(R.id.vv_purchase_tax_txt);
		TextView instructionManualTxt = (TextView) findViewById(R.id.vv_instruction_manual_txt);
		TextView carTaxTxt = (TextView) findViewById(R.id.vv_car_tax_txt);
		TextView transferTicketTxt = (TextView) findViewById(R.id.vv_transfer_ticket_txt);
		TextView registrationCertTxt = (TextView) findViewById(R.id.vv_registration_certification_txt);
		TextView maintenanceManualTxt = (TextView) findViewById(R.id.vv_maintenance_manual_txt);

		// Each document flag turns its badge green or gray.
		light(purchaseTaxTxt, vehicle.getDocument().isPurchaseTax());
		light(instructionManualTxt, vehicle.getDocument().isInstructions());
		light(carTaxTxt, vehicle.getDocument().isCarTax());
		light(transferTicketTxt, vehicle.getDocument().isTransferTicket());
		light(registrationCertTxt, vehicle.getDocument()
				.isRegistrationCertificate());
		light(maintenanceManualTxt, vehicle.getDocument()
				.isMaintenanceManual());

		TextView description = (TextView) findViewById(R.id.vv_description_details_txt);
		
		// Each selected highlight at index i adds highlight_array[i] and a "、" separator.
		List<VehicleDescHighlight> highlightList = vehicle.getDesc().getHighlightList();
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<highlightList.size();i++){
			if(highlightList.get(i).isSelected()){
				sb.append(highlight_array[i]).append("、");
			}
		}
		
		// An empty buffer means no highlight is selected, so only the detail text shows.
		if(!StringUtils.hasText(sb.toString())){
			description.setText(vehicle.getDesc().getDetail());
		}else{
			// The trailing separator is cut off. Example: entries 0 and 2 selected with labels A,
			// B, C give "【亮点配置】:A、C", a blank line, then the detail.
			description.setText("【亮点配置】:" + sb.toString().substring(0,sb.toString().length()-1) + "\n\n" + vehicle.getDesc().getDetail());
		}
	}

	/**
	 * A present document gets the header text color and a green border; a missing one gets light
	 * gray text and a gray border.
	 */
	private void light(TextView textView, boolean on) {
		if (on) {
			textView.setTextColor(getResources().getColor(
					R.color.vehicle_view_section_header_text_color));
			textView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.green_border));
		} else {
			textView.setTextColor(getResources().getColor(
					R.color.vallenix_light_gray));
			textView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.gray_border));
		}
	}

	/**
	 * The listener travels in the dialog's arguments bundle; when the price adjustment is done the
	 * screen is closed.
	 */
	private void openAdjustPriceDialog(Vehicle vehicle) {
		AdjustPriceDialog adjustPriceDialog = new AdjustPriceDialog();
		AdjustPriceDialog.OnChoiceMadeListener listener = new AdjustPriceDialog.OnChoiceMadeListener() {

			@Override
			public void onDone(Vehicle vehicle) {
				VehicleViewActivity.this.finish();
			}
		};
		Bundle bundle = new Bundle();
		bundle.putSerializable("vehicle", vehicle);
		bundle.putSerializable("listener", listener);
		adjustPriceDialog.setArguments(bundle);
		adjustPriceDialog.show(getSupportFragmentManager(), "adjustPriceDialog");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// DISTRIBUTION_DIALOG comes from distributing a local vehicle. The row is reloaded, since
		// the distribution screen may have changed it, and then uploaded with action
		// UPLOAD_AND_DISTRIBUTE_VEHICLE and the chosen account ids. A missing rowId extra reads as
		// 0.
		if (requestCode == Consts.DISTRIBUTION_DIALOG && resultCode == RESULT_OK) {
			// The row id comes back in the result intent, so the vehicle used for the upload is
			// the reloaded row.
			long rowId = data.getLongExtra("rowId", 0);
			final ArrayList<CharSequence> ids = data.getCharSequenceArrayListExtra("shareAccounts");
			vehicle = dbHelper.findVehicleByRowId(rowId);
			startUploadVehicle(VehicleUploadTask.UPLOAD_AND_DISTRIBUTE_VEHICLE,ids);
		}
		// DISTRIBUTION_DIALOG_FOR_SEND comes from distributing a vehicle that already has a
		// server id. The account ids arrive as CharSequence and are turned into Strings for the
		// request. The shareAccounts extra must be present, or the loop fails.
		if (requestCode == Consts.DISTRIBUTION_DIALOG_FOR_SEND && resultCode == RESULT_OK) {
			String vehicleId = data.getStringExtra("vehicleId");
			final ArrayList<CharSequence> resultIds = data.getCharSequenceArrayListExtra("shareAccounts");
			List<String> ids = new ArrayList<String>();
			for(CharSequence id:resultIds){
				ids.add(id.toString());
			}
			distributeVehicle(vehicleId,ids);
		}
		// EDIT_VEHICLE is the editor. The vehicle is reloaded from its local row whatever the
		// result code, and init runs again so every view, listener and the photo pager are rebuilt
		// from the edited data.
		if(requestCode == Consts.EDIT_VEHICLE) {
			// Uses the row id of the vehicle shown before editing.
			vehicle = dbHelper.findVehicleByRowId(vehicle.get_id());
			init();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vehicle_view_menu, menu);

		// Replaces the share item's icon after inflation.
		MenuItem shareItem = menu.findItem(R.id.action_share);
		shareItem
				.setIcon(getResources()
						.getDrawable(
								com.vallenix.merchant.R.drawable.share_btn));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Sharing needs a server id, so local drafts hide the share item.
		if (StringUtils.hasText(vehicle.getId())) {
			menu.findItem(R.id.action_share).setVisible(true);
		} else {
			menu.findItem(R.id.action_share).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		switch (id) {
		// The up button leaves through back(), the same path as the back key.
		case android.R.id.home:
			back();
			break;
		case R.id.action_share:
			share();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Opens the share dialog with the SHARE_VEHICLE action and the current vehicle.
	 */
	private void share() {
		SocialShareDialog socialShareDialog = new SocialShareDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("action", SocialShareDialog.SHARE_VEHICLE);
		bundle.putSerializable("vehicle", vehicle);
		socialShareDialog.setArguments(bundle);
		socialShareDialog.show(getSupportFragmentManager(),
				"socialShareDialog");
	}

	/**
	 * Passes the vehicle, this activity as listener, the target offline value and the vehicle's
	 * substituted flag to the dialog.
	 */
	private void openSetToOfflineDialog(Vehicle vehicle, boolean targetOfflineValue) {
		SetToOfflineDialog setToOfflineDialog = new SetToOfflineDialog();
		Bundle bundle = new Bundle();
		bundle.putSerializable("vehicle", vehicle);
		bundle.putSerializable("listener", this);
		bundle.putBoolean("isOffline", targetOfflineValue);
		bundle.putBoolean("substitute", vehicle.isSubstituted());
		setToOfflineDialog.setArguments(bundle);
		setToOfflineDialog.show(getSupportFragmentManager(),
				"setToOfflineDialog");
	}

	/**
	 * Makes one page per photo; pages are created on demand and each gets the listener held at
	 * creation time.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		private List<Photo> photos = new ArrayList<Photo>();

		public ScreenSlidePagerAdapter(FragmentManager fm, List<Photo> photos) {
			super(fm);
			// A null list keeps the empty list, so getCount returns 0.
			if (photos != null) {
				this.photos = photos;
			}
		}

		/**
		 * Must be set before the pager asks for pages, because getItem copies it into each new
		 * fragment.
		 */
		private ScreenSlidePageFragment.OnClickListener listener;

		public ScreenSlidePageFragment.OnClickListener getListener() {
			return listener;
		}

		public void setListener(
				ScreenSlidePageFragment.OnClickListener listener) {
			this.listener = listener;
		}

		@Override
		public Fragment getItem(int position) {
			Photo photo = this.photos.get(position);
			// Example: the first of five photos gets "1/5".
			String pageInfo = (position + 1) + "/" + this.getCount();
			ScreenSlidePageFragment f = new ScreenSlidePageFragment();
			f.setUrl(photo.getUri());
			f.setKey(photo.getKey());
			f.setPageInfo(pageInfo);
			f.setOnClickListener(this.listener);
			return f;
		}

		@Override
		public int getCount() {
			return photos.size();
		}
	}

	/**
	 * Every exit through here reports RESULT_CANCELED, including after a successful upload or
	 * server delete.
	 */
	private void back() {
		this.setResult(RESULT_CANCELED);
		this.finish();
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	}

	/**
	 * The back key is consumed so that it leaves with the same result and animation as the up
	 * button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.back();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * One pager page: shows a photo and its "n/total" label and forwards taps to the listener with
	 * the key, url and page info.
	 */
	public static class ScreenSlidePageFragment extends Fragment {

		private String key;

		private String url;

		private String pageInfo;

		private ImageView imageView;

		private TextView txtPage;

		private TextView txtLabel;

		private OnClickListener onClickListener;

		public String getPageInfo() {
			return pageInfo;
		}

		public void setPageInfo(String pageInfo) {
			this.pageInfo = pageInfo;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public OnClickListener getOnClickListener() {
			return onClickListener;
		}

		public void setOnClickListener(OnClickListener onClickListener) {
			this.onClickListener = onClickListener;
		}

		public interface OnClickListener {
			public void onClick(String key, String url, String pageInfo);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Inflate the layout resource that'll be returned
			ViewGroup rootView = (ViewGroup) inflater.inflate(
					R.layout.fragment_screen_slide_page, container, false);
			// A tap on the whole page is forwarded only if a listener was set.
			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onClickListener != null) {
						onClickListener.onClick(key, url, pageInfo);
					}
				}
			});

			imageView = (ImageView) rootView.findViewById(R.id.imageView);
			txtLabel = (TextView) rootView.findViewById(R.id.txt_label);
			txtPage = (TextView) rootView.findViewById(R.id.txt_page);
			txtPage.setText(pageInfo);
			// Web paths are rewritten with transformImageCdnUrl(url, 640, 480, 90); the field
			// itself is overwritten, so later taps pass the rewritten url.
			if (StringUtils.isHttpPath(url)) {
				url = StringUtils.transformImageCdnUrl(url, 640, 480, 90);
				ImageLoader.getInstance().displayImage(
						url,
						imageView,
						MerchantService.CurrentAppConfig.mediumPlaceholderOptions);
			} else {
				ImageLoader.getInstance().displayImage(
						"file://" + url,
						imageView,
						MerchantService.CurrentAppConfig.mediumPlaceholderOptions);
			}
			return rootView;
		}
	}

	/**
	 * Local drafts are identified by row id; the result comes back as request DISTRIBUTION_DIALOG.
	 */
	private void showDistributeDialog(long rowId) {
		Intent intent = new Intent(this,DistributionNewActivity.class);
		intent.putExtra("rowId", rowId);
		startActivityForResult(intent,Consts.DISTRIBUTION_DIALOG);
		overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
	}

	/**
	 * Server vehicles are identified by server id; the result comes back as request
	 * DISTRIBUTION_DIALOG_FOR_SEND.
	 */
	private void showDistributeDialogForSend(String vehicleId) {
		Intent intent = new Intent(this,DistributionNewActivity.class);
		intent.putExtra("vehicleId", vehicleId);
		startActivityForResult(intent,Consts.DISTRIBUTION_DIALOG_FOR_SEND);
		overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
	}

	/**
	 * The editor's result comes back as EDIT_VEHICLE, and the row is reloaded whatever the result
	 * code.
	 */
	private void startEditor(long rowId) {
		Intent intent = new Intent(this,VehicleEditorStep1Activity.class);
		intent.putExtra("rowId", rowId);
		startActivityForResult(intent,Consts.EDIT_VEHICLE);
		overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
	}

	/**
	 * Sends the vehicle id and chosen account ids to the server behind a progress dialog.
	 */
	private void distributeVehicle(final String vehicleId, List<String> ids) {
		final ProgressDialog dialog = new ProgressDialog(this.getContext(),0);
		dialog.setMessage(this.getString(R.string.sending));
		dialog.show();
		DistributionRequest request = new DistributionRequest();
		request.setVehicleId(vehicleId);
		request.setAccountIdList(ids);
		this.getMerchantService().distributeVehicle(request, new  Callback<ApiListResult>() {
			@Override
			public void success(ApiListResult listResult, Response response) {
				dialog.dismiss();
				// On success the management screen opens with new-task and clear-top flags, gets
				// the vehicle and its offline flag, and this screen finishes.
				Intent intent = new Intent(getContext(),DistributionManagementActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("vehicleId",vehicleId);
				intent.putExtra("vehicle", vehicle);
				intent.putExtra("offline",vehicle.getStatus().isOffline());
				startActivity(intent);
				overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.slide_out_top);
				finish();
			}

			@Override
			public void failure(RetrofitError error) {
				// On failure the dialog is dismissed and the error handler reports it; the screen
				// stays open.
				dialog.dismiss();
				Guard.handleError(getContext(), error);
			}
		});
	}

	/**
	 * A nonzero row id means the vehicle is stored locally, so only its row is removed and the
	 * screen closes; a row id of 0 sends a delete to the server by its id.
	 */
	private void confirmDeleteVehicle(final Vehicle vehicle) {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setNegativeButton(R.string.action_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
							}
						})
				.setPositiveButton(R.string.action_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								if (vehicle.get_id() != 0) {
									dbHelper.removeVehicle(vehicle.get_id());
									finish();
								} else {
									deleteVehicle(vehicle.getId());
								}
							}
						})
				.setTitle(R.string.msg_dialog_noctice)
				.setMessage(R.string.msg_confirm_vehicle_delete).create();
		alertDialog.show();
	}

	/**
	 * The request body is a map with only the "id" entry; on success a toast shows and the screen
	 * leaves through back().
	 */
	private void deleteVehicle(String id) {
		final ProgressDialog dialog = new ProgressDialog(this,0);
		dialog.setMessage(this.getString(R.string.loading_delete));
		dialog.show();
		Map<String,String> vehicleOnlyWithId = new HashMap<String, String>();
		vehicleOnlyWithId.put("id", id);
		getMerchantService().deleteVehicle(vehicleOnlyWithId, new Callback<ApiResult>() {
			@Override
			public void success(ApiResult errorBody, Response response) {
				dialog.dismiss();
				Toast.makeText(VehicleViewActivity.this, getString(R.string.delete_success), Toast.LENGTH_LONG).show();
				back();
			}

			@Override
			public void failure(RetrofitError error) {
				dialog.dismiss();
				Guard.handleError(VehicleViewActivity.this, error);
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closed here, after which database calls from late callbacks on this instance would use a
		// closed helper.
		dbHelper.close();
	}

	@Override
	public void onDone(Vehicle v) {
		vehicle = v;
		back();
	}

	/**
	 * Shared by startUploadVehicle and the bus handlers; it stays null until the first upload
	 * starts, hence the null checks.
	 */
	private ProgressDialog dialog;

	private Bus bus;

	private IWXAPI wexinApi;

	/**
	 * Cleans the vehicle's data first, then checks completeness; an incomplete vehicle sends the
	 * user toward the editor instead of uploading.
	 */
	private void startUploadVehicle(int action,ArrayList<CharSequence> ids) {
		vehicle.washDataForDearServer();
		if (!vehicle.isIntegral()) {
			showCompleteInfoDialog();
		} else {
			dialog = new ProgressDialog(this,0);
			// Cancelling only closes the dialog and shows a message; the queued task is not
			// removed.
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Guard.showMessage(VehicleViewActivity.this, getString(R.string.msg_confirm_cancel_upload));
				}
			});
			dialog.show();
			MerchantApplication application = (MerchantApplication) getApplication();
			VehicleUploadTaskQueue taskQueue = application.getVehicleUploadTaskQueue();
			// The queue lives on the application object and is created on first use, so every
			// screen that uploads shares it.
			if (taskQueue == null) {
				taskQueue = VehicleUploadTaskQueue.create(this, bus);
				application.setVehicleUploadTaskQueue(taskQueue);
			}
			// The task gets the vehicle, its local row id, the action and the account ids, which
			// are null for a substitute upload.
			taskQueue.add(new VehicleUploadTask(vehicle, vehicle.get_id(), this.getContext(),action,ids));
		}
	}

	/**
	 * OK opens the editor for the vehicle's local row; cancel does nothing.
	 */
	private void showCompleteInfoDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setNegativeButton(R.string.action_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setPositiveButton(R.string.action_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startEditor(vehicle.get_id());
							}
						})
				.setTitle(R.string.msg_dialog_noctice)
				.setMessage(R.string.msg_vehicle_incomplete).create();
		alertDialog.show();
	}

	@Subscribe
	public void onVehicleUploadFailure(VehicleUploadFailureEvent event) {
		// Dismisses the progress dialog and shows the error; the screen stays open.
		dismissProgressDialog();
		Guard.handleError(this, event.error);

	}

	@Subscribe
	public void onVehicleUploadSuccess(VehicleUploadSuccessEvent event) {
		dismissProgressDialog();
		// A finished upload closes the screen.
		back();
	}

	@Subscribe
	public void onVehicleProgress(VehicleUploadProgressEvent event) {
		// During the photo phase the message shows current/total, for example "2/6" after the
		// uploading_photos text.
		if (event.phase == VehicleUploadPhase.UPLOAD_PHOTO) {
			setProgressMessage(getString(R.string.uploading_photos)
					+ event.phase.getCurrent() + "/"
					+ event.phase.getTotalPhotos());
		}
		// During the vehicle phase the message switches to the vehicle upload text.
		if (event.phase == VehicleUploadPhase.UPLOAD_VEHICLE) {
			setProgressMessage(getString(R.string.uploading_vehilce));
		}
	}

	@Subscribe
	public void onVehicleQueueSizeChanged(VehicleUploadQueueSizeEvent event) {
		// Only logs the queue size; nothing on screen changes.
		Log.i(TAG, "Current vehicle upload queue size:" + event.size);
	}

	private void dismissProgressDialog() {
		// The null check covers events that arrive before this screen has started an upload.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	private void setProgressMessage(String message) {
		if (dialog != null) {
			dialog.setMessage(message);
		}
	}
}
