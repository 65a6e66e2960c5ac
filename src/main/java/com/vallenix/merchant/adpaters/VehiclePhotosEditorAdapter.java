/*
 * Backs the editable grid of vehicle photo slots, one Photo per slot, drawn from a list that
 * callers share by reference. getView draws the entry keyed "add_photo" as a fixed button image.
 * Other entries load from their URI (http paths through a CDN-sized URL, other paths as local
 * files), or show a faded placeholder when they have none, and all of them show their label. The
 * entry at Photo.COVER_INDEX carries the cover badge. refresh and update redraw at once, while
 * add, remove and moveToFirst only change the list and rely on commit() to redraw.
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
import com.vallenix.merchant.domain.Photo;
import com.vallenix.merchant.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;

import java.util.List;

public class VehiclePhotosEditorAdapter extends BaseAdapter
{
	/**
	 * Held by reference, not copied, so the caller's list and getData() see every change made
	 * here.
	 */
	private List<Photo> mList;
	private Context mContext;

	public VehiclePhotosEditorAdapter(List<Photo> list, Context context)
	{
		this.mList = list;
		this.mContext = context;
	}

	public void refresh(List<Photo> list)
	{
		this.mList = list;
		notifyDataSetChanged();
	}

	/**
	 * Keys match case-insensitively and only the first match is changed; an unknown key changes
	 * nothing and triggers no redraw, and a null key throws NullPointerException.
	 */
	public void update(String key, String uri)
	{
		for (Photo photo : mList) {
			if (key.equalsIgnoreCase(photo.getKey())) {
				photo.setUri(uri);
				notifyDataSetChanged();
				break;
			}
		}
	}

	public List<Photo> getData()
	{
		return mList;
	}

	@Override
	public int getCount()
	{
		return mList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the position itself, so ids shift whenever photos are added, removed or moved.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder;
		if (null == convertView) {
			convertView = LayoutInflater.from(this.mContext).inflate(R.layout.photos_editor_item, null);
			holder = new Holder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			holder.labelTxt = (TextView) convertView.findViewById(R.id.txt_label);
			holder.cover = (TextView) convertView.findViewById(R.id.cover);
			convertView.setTag(holder);
		}
		else {
			holder = (Holder) convertView.getTag();
		}
		// the item right after the "add" button is the cover photo
		if (position == Photo.COVER_INDEX) {
			holder.cover.setVisibility(View.VISIBLE);
		}
		else {
			// Needed because a recycled row may still show the badge from the position it last
			// drew.
			holder.cover.setVisibility(View.GONE);
		}

		Photo photo = (Photo) getItem(position);

		if ("add_photo".equalsIgnoreCase(photo.getKey())) {
			// Loading the "add photo" button image
			Picasso //
					.with(this.mContext) //
					.load(R.drawable.add_photo_btn) //
					.resizeDimen(R.dimen.image_thum_width, R.dimen.image_thum_height) //
					.centerCrop() //
					.into(holder.imageView);
		}
		else {

			String path = photo.getUri();
			if (StringUtils.hasText(path)) {
				// Loading image with ImageLoader
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						//
						.considerExifParams(true)//
						.showImageOnFail(R.drawable.place_holder_small) //
						.build();
				if (StringUtils.isHttpPath(path)) {
					// Remote images are requested through StringUtils.transformImageCdnUrl with
					// 160, 120 and 90 rather than at full size.
					path = StringUtils.transformImageCdnUrl(path, 160, 120, 90);
					ImageLoader.getInstance().displayImage(path, holder.imageView, options);
				}
				else {
					// Local paths get a file-scheme prefix so ImageLoader reads them from disk.
					ImageLoader.getInstance().displayImage("file:/" + path, holder.imageView, options);
				}
			}
			else {
				// Without a URI the photo's own placeholder is shown at alpha 50 of 255, so empty
				// slots look faded.
				holder.imageView.setImageDrawable(mContext.getResources().getDrawable(photo.getPlaceHolderResourceId()));
				holder.imageView.getDrawable().setAlpha(50);
			}

			holder.labelTxt.setText(photo.getLabel());

		}
		return convertView;
	}

	class Holder
	{
		private ImageView imageView;

		private TextView labelTxt;

		public TextView cover;
	}

	/**
	 * The key starts from the current size, so a list of 3 gives "photo_3", and counts up past keys
	 * already in the list. Like remove and moveToFirst, this does not redraw; call commit() after a
	 * batch.
	 */
	public void add(String path, String original)
	{
		int index = mList.size();
		// Example: keys add_photo, photo_1 and photo_3 give size 3; photo_3 is taken, so the new
		// key is photo_4.
		while (hasKey("photo_" + index)) {
			index++;
		}
		String key = "photo_" + index;
		Photo photo = new Photo(key, path);
		photo.setOriginal(original);
		mList.add(photo);
	}

	/**
	 * Linear, case-insensitive scan, the same matching rule update() uses.
	 */
	private boolean hasKey(String key)
	{
		for (Photo photo : mList) {
			if (key.equalsIgnoreCase(photo.getKey())) {
				return true;
			}
		}
		return false;
	}

	public void commit()
	{
		notifyDataSetChanged();
	}

	public void remove(Photo photo)
	{
		// Removal uses Photo's equality; a photo not in the list leaves it unchanged.
		mList.remove(photo);
	}

	public void moveToFirst(Photo photo)
	{
		// The photo is reinserted at Photo.COVER_INDEX, the slot getView badges as the cover, and
		// later photos shift down by one; a photo that was not in the list is inserted anyway.
		mList.remove(photo);
		mList.add(Photo.COVER_INDEX, photo);
	}

}
