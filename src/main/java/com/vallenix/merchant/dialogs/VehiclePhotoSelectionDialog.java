/*
 * Offers actions for one vehicle photo slot and passes the chosen action to a listener without
 * doing the work itself. The photo has to be set before the view is created, because onCreateView
 * uses it to decide which buttons are shown. A photo with a non-blank URI gets set-cover, delete
 * and edit; an empty slot gets only capture and select. Each button receives an icon drawable
 * built by DrawableAwesome and placed above its text. All clicks go through one onClick switch,
 * which does nothing when no listener is set.
 */
package com.vallenix.merchant.dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallenix.merchant.R;
import com.vallenix.merchant.awesome.ButtonAwesome;
import com.vallenix.merchant.awesome.DrawableAwesome;
import com.vallenix.merchant.domain.Photo;
import com.vallenix.merchant.utils.StringUtils;

public class VehiclePhotoSelectionDialog extends KancheDialogFragment implements View.OnClickListener {

    private ButtonAwesome captureButton;
    private ButtonAwesome selectButton;
    private ButtonAwesome setButton;
    private ButtonAwesome deleteButton;
    private ButtonAwesome editButton;
    /**
     * A null value, or a photo whose URI has no text, stands for an empty slot.
     */
    private Photo photo;

    private OnChoiceMadeListener listener;

    @Override
    public void onClick(View v) {
        // Does not dismiss the dialog. Closing it after an action is left to whoever handles the
        // listener callback.
        switch (v.getId()) {
            case R.id.select_photo_btn:
                if(listener != null) listener.onMediaStoreSelected();
                break;
            case R.id.capture_photo_btn:
                if(listener != null) listener.onCameraSelected();
                break;
            case R.id.set_cover_btn:
                // Passes the photo field as it is at click time, which is the photo the visible
                // buttons were chosen for unless setPhoto was called after the view was built.
                if(listener != null) listener.onSetCover(photo);
                break;
            case R.id.delete_photo_btn:
                if(listener != null) listener.onDelete(photo);
                break;
            case R.id.edit_photo_btn:
                if(listener != null) listener.onEditImage(photo);
                break;
            default:
                break;
        }
    }

    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public OnChoiceMadeListener getListener() {
        return listener;
    }

    public void setListener(OnChoiceMadeListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_photo_selection, container);
        captureButton = (ButtonAwesome) view.findViewById(R.id.capture_photo_btn);
        selectButton = (ButtonAwesome) view.findViewById(R.id.select_photo_btn);
        setButton = (ButtonAwesome) view.findViewById(R.id.set_cover_btn);
        deleteButton = (ButtonAwesome) view.findViewById(R.id.delete_photo_btn);
        editButton = (ButtonAwesome) view.findViewById(R.id.edit_photo_btn);

        int color = getResources().getColor(R.color.vallenix_black);
        // Converts 18sp to pixels using the current display metrics and truncates toward zero. For
        // example, a scaled density of 2.0 gives 36 px, so every icon comes out the same size.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        Context context = getActivity();
        Drawable d1 = new DrawableAwesome.DrawableAwesomeBuilder(context, R.string.fa_camera).setColor(color).setSize(size).build();
        Drawable d2 = new DrawableAwesome.DrawableAwesomeBuilder(context, R.string.fa_picture_o).setColor(color).setSize(size).build();
        Drawable d3 = new DrawableAwesome.DrawableAwesomeBuilder(context, R.string.fa_bookmark).setColor(color).setSize(size).build();
        Drawable d4 = new DrawableAwesome.DrawableAwesomeBuilder(context, R.string.fa_trash_o).setColor(color).setSize(size).build();
        Drawable d5 = new DrawableAwesome.DrawableAwesomeBuilder(context, R.string.fa_pencil_square_o).setColor(color).setSize(size).build();

        captureButton.setCompoundDrawablesWithIntrinsicBounds(null, d1, null, null);
        selectButton.setCompoundDrawablesWithIntrinsicBounds(null, d2, null, null);
        setButton.setCompoundDrawablesWithIntrinsicBounds(null, d3, null, null);
        deleteButton.setCompoundDrawablesWithIntrinsicBounds(null, d4, null, null);
        editButton.setCompoundDrawablesWithIntrinsicBounds(null, d5, null, null);

        // hasText is checked as well as null, so a Photo object with an empty URI is still treated
        // as an empty slot and offers capture and select.
        if(photo != null && StringUtils.hasText(photo.getUri())) {
            deleteButton.setVisibility(View.VISIBLE);
            setButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            captureButton.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);

            // Remote photos cannot be edited locally
            if(StringUtils.isHttpPath(photo.getUri())) {
                editButton.setVisibility(View.GONE);
            }
        } else {
            deleteButton.setVisibility(View.GONE);
            setButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            captureButton.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.VISIBLE);
        }

        // All five buttons get the listener, including the hidden ones. A view set to GONE
        // receives no clicks, so only the visible set can trigger callbacks.
        captureButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        setButton.setOnClickListener(this);
        editButton.setOnClickListener(this);

        getDialog().setTitle(R.string.photo_ops);

        return view;
    }

    /**
     * The camera and media-store callbacks take no photo because they fill an empty slot. The
     * other three receive the dialog's current photo.
     */
    public interface OnChoiceMadeListener {
        public void onCameraSelected();
        public void onMediaStoreSelected();
        public void onDelete(Photo photo);
        public void onSetCover(Photo photo);
        public void onEditImage(Photo photo);
    }


}
