/*
 * Lists the merchant's vehicles. Each row shows the first available photo, title, sale name,
 * price, mileage, registration year, last update time and a reject label. With
 * showDistributionBar, it also shows a bar of per-website icons derived from the vehicle's share
 * jobs, plus a button that opens DistributionManagementActivity for result with request code 101.
 * The website-to-resource maps are built lazily from resource arrays at the start of every
 * getView, before any icon lookup. The list may be null: getCount and isEmpty treat it as empty,
 * and append and remove create an empty list first.
 */
package com.vallenix.merchant.adpaters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenix.merchant.DistributionManagementActivity;
import com.vallenix.merchant.R;
import com.vallenix.merchant.domain.DistributionJob;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.http.MerchantService;
import com.vallenix.merchant.tasks.VehicleUploadFailureEvent;
import com.vallenix.merchant.tasks.VehicleUploadPhase;
import com.vallenix.merchant.tasks.VehicleUploadProgressEvent;
import com.vallenix.merchant.tasks.VehicleUploadSuccessEvent;
import com.vallenix.merchant.utils.CollectionUtils;
import com.vallenix.merchant.utils.DateUtils;
import com.vallenix.merchant.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VehiclesAdapter extends BaseAdapter implements Serializable
{
	/**
	 * Each map is keyed by website and holds a resource id as a string, which is turned back into
	 * an int with Integer.parseInt.
	 */
	private Map<String, String> grayIconsMapping;
	private Map<String, String> iconsMapping;
	private Map<String, String> iconIdsMapping;
	private List<Vehicle> mList;
	private Context mContext;
	private boolean showDistributionBar = false;
	/**
	 * Not used for drawing; it is only passed to the management screen as the "offline" extra.
	 */
	private boolean offline = false;
	public VehiclesAdapter(List<Vehicle> list, Context context)
	{
		this.mList = list;
		this.mContext = context;
	}

	public VehiclesAdapter(List<Vehicle> list, Context context, boolean showDistributionBar, boolean offline)
	{
		this.showDistributionBar = showDistributionBar;
		this.mList = list;
		this.mContext = context;
		this.offline = offline;
	}

	@Subscribe
	public void onVehicleUploadFailure(VehicleUploadFailureEvent event)
	{
	}

	@Subscribe
	public void onVehicleUploadSuccess(VehicleUploadSuccessEvent event)
	{
	}

	@Subscribe
	public void onVehicleProgress(VehicleUploadProgressEvent event)
	{
		if (event.phase == VehicleUploadPhase.UPLOAD_PHOTO) {
		}
		if (event.phase == VehicleUploadPhase.UPLOAD_VEHICLE) {
		}
	}

	public void refresh(List<Vehicle> list)
	{
		// A null list is ignored, so the current rows stay.
		if (null != list) {
			this.mList = list;
			notifyDataSetChanged();
		}
	}

	@Override
	public boolean isEmpty()
	{
		// BaseAdapter's isEmpty compares getCount() with 0; the explicit null test covers a list
		// that was never set.
		return mList == null || super.isEmpty();
	}

	public void append(List<Vehicle> list)
	{
		if (null != list) {
			// New vehicles are added to the existing list object, which is the one the caller
			// passed in.
			if (mList == null) {
				mList = new ArrayList<Vehicle>();
			}
			mList.addAll(list);
			notifyDataSetChanged();
		}
	}

	public void remove(long rowId)
	{
		if (mList == null) {
			mList = new ArrayList<Vehicle>();
		}
		// Matches on the local row id _id. Only the first match is removed, and without a match
		// nothing is redrawn.
		int position = -1;
		for (int i = 0; i < mList.size(); i++) {
			if (rowId == mList.get(i).get_id()) {
				position = i;
				break;
			}
		}
		if (position != -1) {
			mList.remove(position);
			notifyDataSetChanged();
		}
	}

	public void remove(String id)
	{
		if (mList == null) {
			mList = new ArrayList<Vehicle>();
		}
		int position = -1;
		for (int i = 0; i < mList.size(); i++) {
			// Matches on the vehicle's id string; a null id throws NullPointerException.
			if (id.equals(mList.get(i).getId())) {
				position = i;
				break;
			}
		}
		if (position != -1) {
			mList.remove(position);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount()
	{
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return mList.get(position).get_id();
	}

	/**
	 * One Holder is shared by every row, so its fields are rebound with findViewById on each
	 * getView call; the row's tag holds the vehicle's _id rather than a holder.
	 */
	Holder holder = new Holder();

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Must run before the icon lookups below, which read all three maps.
		initMappings();
		if (null == convertView) {
			LayoutInflater inflater = LayoutInflater.from(this.mContext);
			convertView = inflater.inflate(R.layout.vehicle_list_item, null);
		}

		holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
		holder.title = (TextView) convertView.findViewById(R.id.title);
		holder.price = (TextView) convertView.findViewById(R.id.price);
		holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
		holder.mileage = (TextView) convertView.findViewById(R.id.mileage);
		holder.registrationDate = (TextView) convertView.findViewById(R.id.registrationDate);
		holder.createAt = (TextView) convertView.findViewById(R.id.createAt);
		holder.tv_vehicle_reject = (TextView) convertView.findViewById(R.id.tv_vehicle_reject);

		final View overlay = convertView.findViewById(R.id.overlay);
		ViewGroup distributions = (ViewGroup) convertView.findViewById(R.id.distribution_icons);

		final Vehicle vehicle = (Vehicle) getItem(position);
		convertView.setTag(vehicle.get_id());

		// Rows are recycled, so the overlay, the bar's icons and the reject label are reset before
		// this vehicle's state is applied.
		overlay.setBackgroundResource(R.drawable.transparent);
		for (int i = 0; i < distributions.getChildCount(); i++) {
			if (distributions.getChildAt(i) instanceof ImageView) {
				distributions.getChildAt(i).setVisibility(View.GONE);
			}
		}

		holder.tv_vehicle_reject.setVisibility(View.GONE);
		if (vehicle.getStatus().isReject()) {
			holder.tv_vehicle_reject.setVisibility(View.VISIBLE);
		}

		if (this.showDistributionBar) {

			distributions.setVisibility(View.VISIBLE);

			Button managementBtn = (Button) distributions.findViewById(R.id.vli_management_btn);
			managementBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(VehiclesAdapter.this.mContext, DistributionManagementActivity.class);
					intent.putExtra("vehicleId", vehicle.getId());

					intent.putExtra("vehicle", vehicle);
					intent.putExtra("offline", offline);
					((Activity) VehiclesAdapter.this.mContext).startActivityForResult(intent, 101);
				}
			});

			List<DistributionJob> distributionJobs = vehicle.getShareJobList();
			for (DistributionJob job : distributionJobs) {
				// Any share job whose last attempt failed shows the warning icon. A job that is
				// not a removal reveals its website's icon slot, so the website must be a key in
				// the resource arrays for Integer.parseInt to succeed. A removal job lights the
				// icon gray when its last attempt succeeded and colored when it failed.
				if (!job.getLastHistory().isSuccess()) {
					showIcon(distributions, R.id.vli_warning_icon);
				}
				String website = job.getShareAccount().getWebsite();
				if (!job.isRemoveJob()) {
					int containerId = Integer.parseInt(iconIdsMapping.get(website));
					showIcon(distributions, containerId);
				}
				else {
					if (job.getLastHistory().isSuccess()) {
						lightIcon(distributions, website, false);
					}
					else {
						lightIcon(distributions, website, true);
					}
				}
			}
		}
		else
			distributions.setVisibility(View.GONE);

		// Runs whether or not the bar is shown; when the bar is hidden, the grayed icon stays
		// inside a hidden container.
		if (vehicle.getStatus().isOffline()) {
			lightIcon(distributions, "kanche.com", false);
		}

		String path = vehicle.getGallery().getFirstAvailablePhotoPath();

		if (StringUtils.hasText(path)) {

			if (StringUtils.isHttpPath(path)) {
				// Remote photos are requested through StringUtils.transformImageCdnUrl with 120,
				// 90 and 90.
				path = StringUtils.transformImageCdnUrl(path, 120, 90, 90);
				ImageLoader.getInstance().displayImage(path, holder.imageView,
						MerchantService.CurrentAppConfig.smallPlaceholderOptions);
			}
			else {
				ImageLoader.getInstance().displayImage("file://" + path, holder.imageView,
						MerchantService.CurrentAppConfig.smallPlaceholderOptions);
			}
		}
		else {
			// Vehicles with no usable photo path fall back to the app icon.
			holder.imageView.setImageResource(R.drawable.ic_launcher);
		}

		holder.title.setText(vehicle.getSpec().getDisplayShort());
		holder.subtitle.setText(vehicle.getSpec().getSaleName());

		// A zero quoted price leaves the field blank. A non-zero offer price then overwrites
		// whatever was set with its own prefixed text, so the offer price wins when both are set.
		if (vehicle.getPrice().getQuotedPrice() == 0)
			holder.price.setText("");
		else {
			holder.price.setText("￥" + vehicle.getPrice().getQuotedPriceByTenGrand()
					+ this.mContext.getResources().getString(R.string.unit_ten_grand));
		}

		if (vehicle.getPrice().getOfferPrice() != 0) {

			holder.price.setText("[售出]￥" + vehicle.getPrice().getOfferPriceByTenGrand()
					+ this.mContext.getResources().getString(R.string.unit_ten_grand));
		}

		// Zero mileage is shown as blank rather than as a zero reading.
		if (vehicle.getSummary().getMileage() == 0)
			holder.mileage.setText("");
		else
			holder.mileage.setText(vehicle.getSummary().getMileageByTenKm()
					+ this.mContext.getResources().getString(R.string.mileage_caption));

		String registrationDate = vehicle.getVehicleDate().getRegistrationDate();
		if (StringUtils.hasText(registrationDate)) {
			// DateUtils.formatToYear reduces the registration date to its year, shown between
			// fixed prefix and suffix text.
			holder.registrationDate.setText("初登" + DateUtils.formatToYear(registrationDate) + "年");
		}
		else
			holder.registrationDate.setText("");

		String ct = vehicle.getUpdateAt();
		if (StringUtils.hasText(ct)) {
			String prettyText = DateUtils.formatPrettyTime(ct);
			holder.createAt.setText(prettyText);
		}
		else
			holder.createAt.setText("");

		return convertView;
	}

	class Holder
	{
		private ImageView imageView;
		private TextView title;
		private TextView price;
		public TextView subtitle;
		private TextView mileage;
		private TextView registrationDate;
		private TextView createAt;
		private TextView tv_vehicle_reject;
	}

	private void initMappings()
	{
		if (iconIdsMapping == null || grayIconsMapping == null || iconIdsMapping == null) {
			Resources res = mContext.getResources();
			String[] keys = res.getStringArray(R.array.third_party_website_keys);
			TypedArray icons = res.obtainTypedArray(R.array.third_party_website_icons);
			TypedArray gray_icons = res.obtainTypedArray(R.array.third_party_website_icons_gray);
			TypedArray ids = res.obtainTypedArray(R.array.third_party_website_icon_ids);

			iconsMapping = CollectionUtils.toMap(keys, icons);
			grayIconsMapping = CollectionUtils.toMap(keys, gray_icons);
			iconIdsMapping = CollectionUtils.toMap(keys, ids);

		}
	}

	private void showIcon(View parent, int id)
	{
		// The id must name a view inside parent; this only reveals it and never changes its image.
		parent.findViewById(id).setVisibility(View.VISIBLE);
	}

	// Shows the website's icon, colored when on and gray when off; unknown websites fall back to the kanche icon
	private void lightIcon(View parent, String website, boolean on)
	{
		String conId = iconIdsMapping.get(website);
		int id;
		if (StringUtils.hasText(conId)) {
			id = Integer.parseInt(conId);
		}
		else {
			id = R.id.vli_kanche_icon;
		}

		ImageView imageView = (ImageView) parent.findViewById(id);
		imageView.setVisibility(View.VISIBLE);

		String onIconString = iconsMapping.get(website);
		String offIconString = grayIconsMapping.get(website);

		int onIcon;
		int offIcon;

		if (StringUtils.hasText(onIconString)) {
			onIcon = Integer.parseInt(onIconString);
		}
		else {
			onIcon = R.drawable.icon_kanche;
		}

		if (StringUtils.hasText(offIconString)) {
			offIcon = Integer.parseInt(offIconString);
		}
		else {
			offIcon = R.drawable.icon_kanche_gray;
		}

		// A true on draws the colored icon, and false draws the gray one.
		if (on) {
			imageView.setImageResource(onIcon);
		}
		else {
			imageView.setImageResource(offIcon);
		}
	}

	/**
	 * Redraws without replacing the list, for vehicles changed in place.
	 */
	public void refresh()
	{
		notifyDataSetChanged();
	}

}
