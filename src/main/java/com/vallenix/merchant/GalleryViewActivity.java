/*
 * Pages through the photo list set statically beforehand, starting at the photo whose key matches
 * the "key" extra. onCreate finishes at once if the list is empty. Otherwise it gives the pager a
 * PhotosPagerAdapter, jumps to the start index, and keeps the subtitle in step through
 * updatePosition. The adapter makes one ImageView per page and cancels that view's pending load
 * when the page is dropped.
 */
package com.vallenix.merchant;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallenix.merchant.domain.Photo;
import com.vallenix.merchant.http.MerchantService;
import com.vallenix.merchant.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager over a vehicle's photos. The photos come through the static setPhotos (set
 * before starting); the "key" extra names the photo to open at and "title" is the screen title.
 * The action bar subtitle shows the position, e.g. "3/12".
 */
public class GalleryViewActivity extends BaseActivity {
    /**
     * Static state shared by every instance; setPhotos stores a copy, so later changes to the
     * caller's list do not reach this screen.
     */
    private static List<Photo> photos = new ArrayList<Photo>();

    private ViewPager pager;

    public static void setPhotos(List<Photo> list) {
        // Null becomes an empty list, which makes onCreate finish straight away.
        photos = list == null ? new ArrayList<Photo>() : new ArrayList<Photo>(list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_view);

        String title = getIntent().getStringExtra("title");
        if (StringUtils.hasText(title)) {
            setTitle(title);
        }

        // Checked after the title is set but before any view is wired, so with no photos the
        // screen closes immediately.
        if (photos.isEmpty()) {
            finish();
            return;
        }

        pager = (ViewPager) findViewById(R.id.gallery_view_pager);
        pager.setAdapter(new PhotosPagerAdapter(photos));
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updatePosition(position);
            }
        });

        int start = indexOf(getIntent().getStringExtra("key"));
        // Jumps without animation and sets the subtitle directly rather than relying on the page
        // listener for the first page.
        pager.setCurrentItem(start, false);
        updatePosition(start);
    }

    private int indexOf(String key) {
        // Keys match ignoring case; a null or unmatched key opens the first photo.
        if (key != null) {
            for (int i = 0; i < photos.size(); i++) {
                if (key.equalsIgnoreCase(photos.get(i).getKey())) {
                    return i;
                }
            }
        }
        return 0;
    }

    private void updatePosition(int position) {
        if (getActionBar() != null) {
            // The position is 1-based: position 2 with 12 photos shows "3/12".
            getActionBar().setSubtitle((position + 1) + "/" + photos.size());
        }
    }

    private class PhotosPagerAdapter extends PagerAdapter {
        private List<Photo> items;

        PhotosPagerAdapter(List<Photo> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the ImageView itself, so an identity check is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            String path = items.get(position).getUri();
            // A photo without a URI shows the large placeholder drawable instead.
            if (StringUtils.hasText(path)) {
                // Remote photos are loaded as they are; local ones are file paths.
                String uri = StringUtils.isHttpPath(path) ? path : ImageDownloader.Scheme.FILE.wrap(path);
                ImageLoader.getInstance().displayImage(uri, imageView,
                        MerchantService.CurrentAppConfig.largePlaceholderOptions);
            } else {
                imageView.setImageResource(R.drawable.place_holder_large);
            }
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Cancels any pending load before removal so the image does not arrive in a discarded
            // view.
            ImageLoader.getInstance().cancelDisplayTask((ImageView) object);
            container.removeView((View) object);
        }
    }
}
