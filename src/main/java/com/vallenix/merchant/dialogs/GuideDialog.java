/*
 * Full-screen, non-cancelable onboarding pager over six bundled guide images, with a page
 * indicator tied to the pager. The adapter builds each page view on demand and tags it with the
 * container id and position, so a page already in the container is reused rather than added twice.
 * Only the last page, and its done button, call the OnFinishListener set on the dialog. Nothing in
 * this class dismisses the dialog itself.
 */
package com.vallenix.merchant.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.vallenix.merchant.R;
import com.vallenix.merchant.domain.Photo;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class GuideDialog extends KancheDialogFragment {

	public static class GuidePagerAdapter extends PagerAdapter {

		private final Context context;
		private final List<Photo> photos;
		private final OnFinishListener listener;

		public GuidePagerAdapter(Context context, List<Photo> photos, OnFinishListener listener) {
			super();
			this.context = context;
			this.photos = photos;
			this.listener = listener;
		}

		/**
		 * Example: container id 7 and position 2 give "merchant:guide:7:2", so a page is unique
		 * per pager and per position.
		 */
		private static String makeTag(int viewId, long id) {
			return "merchant:guide:" + viewId + ":" + id;
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page view is also its key object, as returned by instantiateItem.
			return (view == object);
		}

		public View getItem(int position) {
			View view = LayoutInflater.from(context).inflate(R.layout.guide_item, null, false);
			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
			imageView.setImageResource(photos.get(position).getPlaceHolderResourceId());
			Button doneButton = (Button) view.findViewById(R.id.btn_action_done);
			// Only the last page becomes clickable and shows the done button. Earlier pages leave
			// the button in its layout state and ignore taps.
			if (position == (getCount() - 1)) {
				View.OnClickListener clickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						listener.onGuideFinish();
					}
				};
				view.setClickable(true);
				view.setOnClickListener(clickListener);
				doneButton.setVisibility(View.VISIBLE);
				doneButton.setOnClickListener(clickListener);
			}
			return view;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			String tag = makeTag(container.getId(), position);
			// A page whose tagged view is already attached is returned as it is, with no second
			// addView.
			View view = container.findViewWithTag(tag);
			if (view == null) {
				view = getItem(position);
				view.setTag(tag);
				container.addView(view);
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is found again by its tag rather than by the object argument, so only a
			// view still in the container is removed.
			String tag = makeTag(container.getId(), position);
			View view = container.findViewWithTag(tag);
			if (view != null) {
				container.removeView(view);
			}
		}

	}

	public static interface OnFinishListener {
		void onGuideFinish();
	}

	private static final String TAG = "Merchant:GuideDialog";

	private ViewPager pager;

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		Log.w(TAG, "Memory running low!!!");

	}

	private OnFinishListener onFinishListener;

	public OnFinishListener getOnFinishListener() {
		return onFinishListener;
	}

	public void setOnFinishListener(OnFinishListener onFinishListener) {
		this.onFinishListener = onFinishListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Frameless Holo Light style. Back and outside taps cannot close the guide, so the finish
		// listener is the only exit path.
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dialog_fragement_guide, container, false);
		pager = (ViewPager) root.findViewById(R.id.pager);

		List<Photo> photos = new ArrayList<Photo>();
		photos.add(new Photo(R.drawable.guide_1));
		photos.add(new Photo(R.drawable.guide_2));
		photos.add(new Photo(R.drawable.guide_3));
		photos.add(new Photo(R.drawable.guide_4));
		photos.add(new Photo(R.drawable.guide_5));
		photos.add(new Photo(R.drawable.guide_6));

		// The limit equals the page count, so once built every page stays attached while paging.
		pager.setOffscreenPageLimit(photos.size());
		pager.setAdapter(new GuidePagerAdapter(getActivity(), photos, new OnFinishListener() {

			@Override
			public void onGuideFinish() {
				// onFinishListener is read at tap time, so it must be set before the last page is
				// tapped.
				onFinishListener.onGuideFinish();
			}
		}));
		PageIndicator indicator = (PageIndicator) root.findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		return root;
	}

}
