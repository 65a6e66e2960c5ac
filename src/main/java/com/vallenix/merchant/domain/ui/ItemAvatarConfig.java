/*
 * Builds an avatar row for a form, made of a label, a hint and a rounded image. getView inflates
 * the row layout and fills the two text fields from the config. It then loads the image from the
 * stored value, as either a web address or a local file path. When no value is set, it shows a
 * bundled placeholder drawable instead. The value is only read here, and this row never writes
 * back to it.
 */
package com.vallenix.merchant.domain.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenix.merchant.R;
import com.vallenix.merchant.utils.ImageUtils;
import com.vallenix.merchant.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;

public class ItemAvatarConfig extends ItemConfig {

    private String hint;
    private int layoutId = R.layout.input_list_item_avatar;

    public ItemAvatarConfig() {
    }

    public ItemAvatarConfig(String key, String value, String label, String hint) {
        super(key, value, label);
        this.hint = hint;
    }

    @Override
    public View getView(View convertView, Context mContext) {
        Holder holder = new Holder();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // convertView is ignored, and a new view is inflated with no parent on every call, so rows
        // are never recycled.
        View view = inflater.inflate(layoutId, null);
        holder.label = (TextView) view.findViewById(R.id.label);
        holder.hint = (TextView) view.findViewById(R.id.hint);
        holder.imageView = (ImageView) view.findViewById(R.id.image_view);
        holder.label.setText(getLabel());
        holder.hint.setText(hint);
        // An empty or missing value selects the Picasso placeholder branch. Any text goes to
        // Universal Image Loader, which rounds it with a post-processor whose corner size comes
        // from profile_avatar_rounded_dp.
        if (StringUtils.hasText(getValue())) {
            ImageLoader loader = ImageLoader.getInstance();
            DisplayImageOptions options
                    = new DisplayImageOptions.Builder()
                    .considerExifParams(true)
                    .postProcessor(new ImageUtils.RoundedImageProcessor(mContext
                            .getResources()
                            .getDimensionPixelSize(R.dimen.profile_avatar_rounded_dp)))
                    .build();
            // Values that StringUtils.isHttpPath accepts go to the loader unchanged. Everything
            // else is treated as a local path and given a file:/ prefix so the loader reads it
            // from storage.
            if (StringUtils.isHttpPath(getValue())) {
                loader.displayImage(getValue(), holder.imageView, options);
            } else {
                loader.displayImage("file:/" + getValue(), holder.imageView, options);
            }
        } else {
            Picasso.with(mContext).load(R.drawable.head_bg)
                    .transform(new ImageUtils.RoundedImageTransformation(mContext.getResources()
                            .getDimensionPixelSize(R.dimen.profile_avatar_rounded_dp)))
                    .into(holder.imageView);
        }
        return view;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    class Holder {
        ImageView imageView;
        TextView hint;
        TextView label;
    }
}
