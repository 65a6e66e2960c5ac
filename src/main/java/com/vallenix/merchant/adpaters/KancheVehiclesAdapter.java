/*
 * Feeds a ListView with Vehicle entries and fills each row with photo, title, price, a
 * year-and-mileage footer, merchant name, area and update time. refresh(list) replaces the data
 * and append(list) adds to it. Two remove overloads take out the first vehicle that matches either
 * a numeric id or a string id. Every change that alters the data notifies the view. getView reuses
 * recycled rows and binds them through one shared Holder. Item ids come from each vehicle's
 * get_id(), so an id stays with its vehicle rather than its position.
 */
package com.vallenix.merchant.adpaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenix.merchant.R;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.http.MerchantService;
import com.vallenix.merchant.utils.DateUtils;
import com.vallenix.merchant.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class KancheVehiclesAdapter extends BaseAdapter {
    private List<Vehicle> mList;
    private Context mContext;

    public KancheVehiclesAdapter(List<Vehicle> items, Context context) {
        this.mList = items;
        this.mContext = context;
    }

    /**
     * A null list is ignored, and the current data stays on screen.
     */
    public void refresh(List<Vehicle> list) {
        if (list != null) {
            this.mList = list;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public boolean isEmpty() {
        // A null list counts as empty; otherwise BaseAdapter's getCount() == 0 check applies.
        return mList == null ? true : super.isEmpty();
    }

    /**
     * Items are appended in place, so a list passed in earlier by the caller grows too; a new list
     * is created if none was set.
     */
    public void append(List<Vehicle> list) {
        if (list != null) {
            if (mList == null)
                mList = new ArrayList<Vehicle>();

            mList.addAll(list);
            this.notifyDataSetChanged();
        }
    }

    public void remove(long id) {
        // Creating an empty list lets removal run before any data has been set; it then finds
        // nothing.
        if (mList == null)
            mList = new ArrayList<Vehicle>();

        int index = -1;
        for (int i = 0; i < mList.size(); i++) {
            if (id == mList.get(i).get_id()) {
                index = i;
                break;
            }
        }

        // With no match the list is left alone and no redraw is triggered.
        if (index != -1) {
            // index is an int, so this removes by position rather than by object.
            this.mList.remove(index);
            this.notifyDataSetChanged();
        }
    }

    /**
     * The id must be non-null because equals is called on it; only the first vehicle whose getId()
     * matches is removed.
     */
    public void remove(String id) {
        if (mList == null)
            mList = new ArrayList<Vehicle>();

        int index = -1;
        for (int i = 0; i < mList.size(); i++) {
            if (id.equals(mList.get(i).getId())) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            this.mList.remove(index);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the vehicle's own id, so removing a row earlier in the list does not change the ids
        // of the rows after it.
        return mList.get(i).get_id();
    }

    class Holder {
        private ImageView imageView;
        private TextView title;
        private TextView subtitle;
        private TextView price;
        public TextView merchantName;
        public TextView area;
        private TextView createAt;
    }


    /**
     * One Holder serves every row, and getView reassigns all its fields at the start of each call.
     */
    Holder holder = new Holder();

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // A new row is inflated only when the ListView passes no recycled view.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.kanche_vehicle_list_item, null);
        }
        holder.imageView = (ImageView) view.findViewById(R.id.imageView);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.price = (TextView) view.findViewById(R.id.price);
        holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
        holder.area = (TextView) view.findViewById(R.id.area_txt);
        holder.merchantName = (TextView) view.findViewById(R.id.merchant_name);
        holder.createAt = (TextView) view.findViewById(R.id.createAt);

        Vehicle vehicle = (Vehicle) getItem(position);

        String firstPhotoPath = vehicle.getGallery().getFirstAvailablePhotoPath();

        if (StringUtils.hasText(firstPhotoPath)) {

            // An http photo path goes through transformImageCdnUrl with its size arguments, and a
            // local path gets the "file:/" prefix; both load with the small placeholder options.
            if (StringUtils.isHttpPath(firstPhotoPath)) {
                String imageUrl = StringUtils.transformImageCdnUrl(firstPhotoPath, 120, 90, 90);
                ImageLoader.getInstance().displayImage(imageUrl, holder.imageView, MerchantService.CurrentAppConfig.smallPlaceholderOptions);

            } else {
                ImageLoader.getInstance().displayImage("file:/" + firstPhotoPath, holder.imageView, MerchantService.CurrentAppConfig.smallPlaceholderOptions);
            }

        } else {
            // With no photo path, the small placeholder image is shown directly.
            holder.imageView.setImageResource(R.drawable.place_holder_small);
        }
        holder.title.setText(vehicle.getSpec().getDisplayValue());
        holder.subtitle.setText(vehicle.getSpec().getSaleName());

        int quotedPrice = vehicle.getPrice().getQuotedPrice();
        // A quoted price of 0 leaves the price blank instead of showing ￥0.
        if (quotedPrice == 0) {
            holder.price.setText("");
        } else {
            holder.price.setText("￥" + vehicle.getPrice().getQuotedPriceByTenGrand() + mContext.getResources().getString(R.string.unit_ten_grand));
        }
        String mileage = vehicle.getSummary().getMileageByTenKm() + mContext.getResources().getString(R.string.mileage_caption);
        String reg = vehicle.getVehicleDate().getRegistrationDate();

        if (StringUtils.hasText(reg)) {
            reg = DateUtils.formatToYear(reg) + "年";
        } else {
            reg = "-";
        }

        // The footer is the registration year plus "年", or "-" when no date is set, then "/" and
        // the mileage text with its caption.
        String foot = reg + "/" + mileage;
        holder.subtitle.setText(foot);

        // A missing user or address is reported through MobclickAgent instead of failing the whole
        // list; a reused row is cleared first.
        holder.merchantName.setText("");
        holder.area.setText("");
        try {
            holder.merchantName.setText(vehicle.getUser().getCompanyName());
            holder.area.setText(vehicle.getUser().getAddress().getAreaAddress());
        } catch (Exception e) {
            MobclickAgent.reportError(mContext, e);
        }

        String ct = vehicle.getUpdateAt();

        // The update time is written only when one is present; a reused row is cleared.
        if (StringUtils.hasText(ct)) {
            // The raw update time is turned into display text by DateUtils.formatPrettyTime before
            // it is shown.
            ct = DateUtils.formatPrettyTime(ct);
            holder.createAt.setText(ct);
        } else {
            holder.createAt.setText("");
        }

        return view;
    }

    /**
     * Redraws without changing the data, for example after vehicles in the list were edited in
     * place.
     */
    public void refresh() {
        this.notifyDataSetChanged();
    }
}
