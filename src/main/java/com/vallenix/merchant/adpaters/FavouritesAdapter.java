/*
 * Feeds a ListView with FavouriteVehicle entries. It unwraps each entry to its Vehicle and fills a
 * row with photo, title, price, a year-and-mileage footer, merchant name, area and update time.
 * refresh(list) replaces the data and append(list) adds to it; both skip a null list and notify
 * the view. getView reuses recycled rows and binds them through one shared Holder. Item ids are
 * plain positions.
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
import com.vallenix.merchant.domain.FavouriteVehicle;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.http.MerchantService;
import com.vallenix.merchant.utils.DateUtils;
import com.vallenix.merchant.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class FavouritesAdapter extends BaseAdapter {
    private List<FavouriteVehicle> mList;
    private Context mContext;

    public FavouritesAdapter(List<FavouriteVehicle> items, Context context){
        this.mList = items;
        this.mContext = context;
    }

    public void refresh(List<FavouriteVehicle> list) {
        if (list != null) {
            // The list is kept by reference, so later changes the caller makes to it show up at
            // the next redraw.
            this.mList = list;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public boolean isEmpty() {
        // A null list counts as empty; otherwise BaseAdapter's check applies, which is getCount()
        // == 0.
        return mList == null ? true : super.isEmpty();
    }

    /**
     * Items are added in place to the current list, and a new list is created if none was set yet;
     * a list passed in earlier by the caller grows too.
     */
    public void append(List<FavouriteVehicle> list) {
        if (list != null) {
            if (mList == null)
                mList = new ArrayList<FavouriteVehicle>();

            mList.addAll(list);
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
        return i;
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
     * One Holder serves every row, and getView reassigns all its fields at the start of each call,
     * so it holds only the views of the row being bound.
     */
    Holder holder = new Holder();

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // A recycled row is reused as it is; a new row is inflated from kanche_vehicle_list_item
        // only when the ListView passes no view.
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

        FavouriteVehicle favouriteVehicle = (FavouriteVehicle) getItem(position);
        Vehicle vehicle = favouriteVehicle.getVehicle();

        String firstPhotoPath = vehicle.getGallery().getFirstAvailablePhotoPath();

        if (StringUtils.hasText(firstPhotoPath)) {

            // An http photo path goes through transformImageCdnUrl with its size arguments before
            // loading; any other path is loaded as a local file through the "file:/" prefix.
            if (StringUtils.isHttpPath(firstPhotoPath)) {
                String imageUrl = StringUtils.transformImageCdnUrl(firstPhotoPath, 120, 90, 90);
                ImageLoader.getInstance().displayImage(imageUrl, holder.imageView);

            } else {
                ImageLoader.getInstance().displayImage("file:/" + firstPhotoPath, holder.imageView, MerchantService.CurrentAppConfig.smallPlaceholderOptions);
            }

        } else {
            // With no photo path at all, the row shows the launcher icon.
            holder.imageView.setImageResource(R.drawable.ic_launcher);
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

        if (StringUtils.hasText(reg)){
            reg =  DateUtils.formatToYear(reg) + "年";
        } else {
            reg = "-";
        }

        // The footer is the registration year plus "年", or "-" when no date is set, then "/" and
        // the mileage text with its caption.
        String foot = reg + "/" + mileage;
        holder.subtitle.setText(foot);

        // If getUser() or getAddress() throws, the exception goes to MobclickAgent and the row is
        // still returned; merchantName keeps any text set before the failing call.
        try{
            holder.merchantName.setText(vehicle.getUser().getCompanyName());
            holder.area.setText(vehicle.getUser().getAddress().getAreaAddress());
        } catch (Exception e) {
            MobclickAgent.reportError(mContext, e);
        }

        String ct = vehicle.getUpdateAt();

        // The update time is written only when one is present; a reused row is cleared.
        if (StringUtils.hasText(ct)) {
            ct = DateUtils.formatPrettyTime(ct);
            holder.createAt.setText(ct);
        } else {
            holder.createAt.setText("");
        }

        return view;
    }

    /**
     * Redraws without changing the data, for when entries have been edited in place.
     */
    public void refresh() {
        this.notifyDataSetChanged();
    }
}
