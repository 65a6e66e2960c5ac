/*
 * Holds a list of photos plus a lookup from each photo's key to that photo, built from the list
 * and never serialized. The lookup is rebuilt whenever the list arrives: after JSON parsing in
 * fromJson, in setPhotos, and after Java deserialization. Path queries read each photo's uri,
 * which falls back to its url. A photo counts as available only when that text is non-blank.
 */
package com.vallenix.merchant.domain;

import android.content.ContentValues;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.vallenix.merchant.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Gallery implements Serializable {
    private String id;
    private List<Photo> photos;

    /**
     * Transient, so both Java serialization and Gson leave it out. It must be refilled from photos
     * after any deserialization, or lookups by key return null.
     */
    private transient Map<String, Photo> photoMap = new HashMap<>();

    /**
     * When Gson yields null, the result is an empty gallery rather than null, so callers can use
     * it without a null check.
     */
    public static Gallery fromJson(final String json) {
        final Gson gson = new Gson();
        Gallery gallery = gson.fromJson(json, Gallery.class);
        if (gallery == null) {
            gallery = new Gallery();
        }
        gallery.populateMapping();
        return gallery;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
        populateMapping();
    }

    public Photo getPhoto(String key) {
        return photoMap.get(key);
    }

    public String getPhotoPath(String label) {
        final Photo photo = photoMap.get(label);
        return photo != null ? photo.getUri() : null;
    }

    /**
     * Stores the whole gallery as JSON under the single column "gallery". Because photoMap is
     * transient, only id and photos are written.
     */
    public ContentValues toContentValues() {
        final Gson gson = new Gson();
        ContentValues contentValues = new ContentValues();
        contentValues.put("gallery", gson.toJson(this));
        return contentValues;
    }

    /**
     * Java serialisation skips the transient photoMap, so it is rebuilt from photos here.
     */
    private Object readResolve() {
        photoMap = new HashMap<>();
        populateMapping();
        return this;
    }

    /**
     * Adds to the existing map without clearing it. When two photos share a key, the later one in
     * the list wins the lookup.
     */
    private void populateMapping() {
        if (photos != null) {
            for (Photo photo : photos) {
                photoMap.put(photo.getKey(), photo);
            }
        }
    }

    public boolean hasValidPhoto(String label) {
        return StringUtils.hasText(getPhotoPath(label));
    }

    public boolean hasValidPhoto() {
        return StringUtils.hasText(getFirstAvailablePhotoPath());
    }

    public String getFirstAvailablePhotoPath() {
        if (photos != null) {
            for (Photo photo : photos) {
                if (StringUtils.hasText(photo.getUri())) {
                    return photo.getUri();
                }
            }
        }
        return null;
    }

    public List<Photo> getAvailableLocalPhotos() {
        final List<Photo> localOnlyPhotos = new ArrayList<>();
        if (photos != null) {
            for (Photo photo : photos) {
                // The prefix check also matches https, so only a uri without a web scheme counts
                // as local: a file path is kept, while an http or https address is not.
                if (StringUtils.hasText(photo.getUri()) && !photo.getUri().startsWith("http")) {
                    localOnlyPhotos.add(photo);
                }
            }
        }
        return localOnlyPhotos;
    }

    public List<Photo> getAllAvailablePhotos() {
        final List<Photo> availablePhotos = new ArrayList<>();
        if (photos != null) {
            for (Photo photo : photos) {
                if (StringUtils.hasText(photo.getUri())) {
                    availablePhotos.add(photo);
                }
            }
        }
        return availablePhotos;
    }

    public void mergePhotos(final List<Photo> myAvailablePhotos) {
        for (Photo myPhoto : photos) {

        }
    }

    /**
     * Copies the uri onto the first photo with the same key. With no match, or no photos, the
     * gallery is unchanged.
     */
    public void update(Photo target) {
        if (photos == null) {
            return;
        }
        for (Photo photo : photos) {
            if (TextUtils.equals(photo.getKey(), target.getKey())) {
                photo.setUri(target.getUri());
                break;
            }
        }
    }
}
