/*
 * Lets the user pick up to a given number of pictures found on shared storage and returns their
 * paths in the order picked. onCreate reads the limit and the caller's existing paths, sets up the
 * grid and starts loadImages, which walks DCIM and Pictures on a background thread through
 * collectImages and fills images when done. Taps go through toggle, which keeps picked within the
 * limit and refreshes the grid and title. The adapter reads images, picked and alreadySelected to
 * draw each cell, and the done item calls done, which returns picked as the result.
 */
package com.vallenix.merchant;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallenix.merchant.awesome.DrawableAwesome;
import com.vallenix.merchant.http.MerchantService;
import com.vallenix.merchant.utils.Guard;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks pictures from the shared DCIM and Pictures folders. The "limitation" extra (int) caps how
 * many may be picked; "selectedPaths" (CharSequence list, optional) holds the paths the caller
 * already has, which are shown marked and cannot be picked again. The done action returns
 * RESULT_OK with "paths", a CharSequence list of absolute file paths in the order picked.
 */
public class GalleryChooserActivity extends BaseActivity {
    /**
     * Defaults to 1 when the extra is absent; toggle refuses new picks once picked.size() reaches
     * it.
     */
    private int limitation;
    /**
     * Paths the caller already holds; they are drawn as added, and toggle never lets them into
     * picked.
     */
    private Set<String> alreadySelected = new HashSet<String>();
    /**
     * Order matters: a path's index plus one is the number drawn on its cell, and the result lists
     * paths in this order.
     */
    private List<String> picked = new ArrayList<String>();
    /**
     * Absolute paths of the found pictures, newest first; replaced only in onPostExecute, on the
     * main thread.
     */
    private List<String> images = new ArrayList<String>();

    private GridView gridView;
    private TextView emptyTxt;
    private ProgressBar progressBar;
    private ImagesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_chooser);

        limitation = getIntent().getIntExtra("limitation", 1);
        ArrayList<CharSequence> selectedPaths = getIntent().getCharSequenceArrayListExtra("selectedPaths");
        if (selectedPaths != null) {
            for (CharSequence p : selectedPaths) {
                alreadySelected.add(String.valueOf(p));
            }
        }

        gridView = (GridView) findViewById(R.id.gallery_chooser_grid);
        emptyTxt = (TextView) findViewById(R.id.gallery_chooser_empty);
        progressBar = (ProgressBar) findViewById(R.id.gallery_chooser_progress);

        adapter = new ImagesAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle((String) parent.getItemAtPosition(position));
            }
        });

        updateTitle();
        loadImages();
    }

    private void toggle(String path) {
        // Checked first, so an already added path is refused even when the limit has not been
        // reached.
        if (alreadySelected.contains(path)) {
            Guard.showMessage(this, R.string.gallery_chooser_already_added);
            return;
        }
        // Tapping a picked path removes it and renumbers the later picks; with picks A, B, C,
        // removing A makes B show 1 and C show 2.
        if (picked.contains(path)) {
            picked.remove(path);
        } else if (picked.size() >= limitation) {
            Guard.showMessage(this, getString(R.string.gallery_chooser_limit_reached, limitation));
            return;
        } else {
            picked.add(path);
        }
        adapter.notifyDataSetChanged();
        updateTitle();
    }

    private void updateTitle() {
        // The title shows the count against the limit; with 2 of 9 picked, 2 and 9 are passed to
        // the format string.
        setTitle(getString(R.string.title_gallery_chooser, picked.size(), limitation));
    }

    /**
     * Walks both folders off the main thread; newest files first.
     */
    private void loadImages() {
        // The spinner shows and the empty text hides until the folder walk finishes.
        progressBar.setVisibility(View.VISIBLE);
        emptyTxt.setVisibility(View.GONE);
        new AsyncTask<Void, Void, List<File>>() {
            @Override
            protected List<File> doInBackground(Void... params) {
                List<File> files = new ArrayList<File>();
                // A missing folder adds nothing because collectImages returns early, so the result
                // may come from one folder or from none.
                collectImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), files);
                collectImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files);
                Collections.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        long la = a.lastModified();
                        long lb = b.lastModified();
                        // Reverse order on modification time: the file with the larger time sorts
                        // first, and equal times compare as 0.
                        return la == lb ? 0 : (la < lb ? 1 : -1);
                    }
                });
                return files;
            }

            @Override
            protected void onPostExecute(List<File> files) {
                // The list is cleared before it is refilled, so running the walk again does not
                // duplicate entries.
                images.clear();
                for (File f : files) {
                    images.add(f.getAbsolutePath());
                }
                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                // The empty text shows only when no picture was found.
                emptyTxt.setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }.execute();
    }

    /**
     * Hidden folders (thumbnail caches and the like) are skipped.
     */
    private static void collectImages(File dir, List<File> out) {
        // Both a path that is not a folder and a null listing from listFiles end the walk for that
        // folder without error.
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Applies to files as well as folders, so hidden files are skipped too.
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collectImages(child, out);
            } else if (isImage(child.getName()) && child.length() > 0) {
                out.add(child);
            }
        }
    }

    private static boolean isImage(String name) {
        // Lowercased first, so a name such as IMG_1.JPG also matches.
        String n = name.toLowerCase();
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png");
    }

    /**
     * Reuses the shared main menu: only the done item is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The add item comes with the shared menu but is hidden here.
        MenuItem menuItemAdd = menu.findItem(R.id.action_new_vehicle);
        MenuItem menuItemDone = menu.findItem(R.id.action_done);
        menuItemDone.setIcon(new DrawableAwesome.DrawableAwesomeBuilder(this, R.string.fa_check).build());
        menuItemAdd.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            done();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void done() {
        // With nothing picked, done shows a message and keeps the screen open.
        if (picked.isEmpty()) {
            Guard.showMessage(this, R.string.gallery_chooser_none_picked);
            return;
        }
        // Copied into a CharSequence list because that is the extra type the result uses.
        ArrayList<CharSequence> paths = new ArrayList<CharSequence>(picked);
        Intent data = new Intent();
        data.putCharSequenceArrayListExtra("paths", paths);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Inner, not static, because it reads the activity's images, picked, alreadySelected and
     * gridView directly.
     */
    private class ImagesAdapter extends BaseAdapter {
        private Context context;

        ImagesAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.gallery_chooser_item, parent, false);
                holder = new Holder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.gallery_item_image);
                holder.mask = convertView.findViewById(R.id.gallery_item_mask);
                holder.mark = (TextView) convertView.findViewById(R.id.gallery_item_mark);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Square cells: as tall as the column is wide.
            int columns = Math.max(1, gridView.getNumColumns());
            // Uses the parent's width once it is laid out, otherwise the screen width; a
            // 1080-pixel parent with 3 columns gives 360-pixel cells.
            int size = parent.getWidth() > 0 ? parent.getWidth() / columns
                    : context.getResources().getDisplayMetrics().widthPixels / columns;
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));

            String path = images.get(position);
            // The path is wrapped in the file scheme so the image loader reads it from local
            // storage.
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(path), holder.imageView,
                    MerchantService.CurrentAppConfig.smallPlaceholderOptions);

            // -1 when the path is not picked.
            int order = picked.indexOf(path);
            // An already added path always gets the added mark, picks show their 1-based order,
            // and every other cell hides both mask and mark, which also clears what a recycled
            // cell showed before.
            if (alreadySelected.contains(path)) {
                holder.mask.setVisibility(View.VISIBLE);
                holder.mark.setVisibility(View.VISIBLE);
                holder.mark.setText(R.string.gallery_chooser_added_mark);
            } else if (order >= 0) {
                holder.mask.setVisibility(View.VISIBLE);
                holder.mark.setVisibility(View.VISIBLE);
                holder.mark.setText(String.valueOf(order + 1));
            } else {
                holder.mask.setVisibility(View.GONE);
                holder.mark.setVisibility(View.GONE);
            }
            return convertView;
        }

        class Holder {
            ImageView imageView;
            View mask;
            TextView mark;
        }
    }
}
