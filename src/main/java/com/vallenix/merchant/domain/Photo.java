/*
 * Describes one photo whose key and name, and whose uri and url, act as aliases. Each setter
 * writes both fields of its pair, and the getters fill a blank key or uri from its partner on
 * first read. The label and placeholder resource id are transient, so they are lost when the photo
 * is serialized.
 */
package com.vallenix.merchant.domain;

import com.vallenix.merchant.utils.StringUtils;

import java.io.Serializable;

public class Photo implements Serializable {

    public static final int COVER_INDEX = 1;

    private String key;
    private String url;
    private transient String label;
    private String uri;
    private String original;
    private transient int placeHolderResourceId;
    private String name;

    public Photo() {
    }

    public Photo(String key, String uri) {
        this.key = key;
        this.uri = uri;
    }

    public Photo(int placeHolderResourceId) {
        this.placeHolderResourceId = placeHolderResourceId;
    }

    /**
     * Changes the object on read: with key "" or null and name "front", the first call stores
     * "front" and returns it.
     */
    public String getKey() {
        if (!StringUtils.hasText(key)) {
            key = name;
        }
        return key;
    }

    public void setKey(String key) {
        this.key = key;
        this.name = key;
    }

    /**
     * Uses the same lazy fallback as getKey: a blank uri is replaced by url, which may itself be
     * null.
     */
    public String getUri() {
        if (!StringUtils.hasText(uri)) {
            this.uri = url;
        }
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
        this.url = uri;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUrl() {
        return getUri();
    }

    public void setUrl(String url) {
        this.url = url;
        this.uri = url;
    }

    public String getName() {
        return getKey();
    }

    public void setName(String name) {
        this.name = name;
        this.key = name;
    }

    public int getPlaceHolderResourceId() {
        return placeHolderResourceId;
    }

    public void setPlaceHolderResourceId(int placeHolderResourceId) {
        this.placeHolderResourceId = placeHolderResourceId;
    }

    public String getOriginal() {
        return original;
    }

    public void setOriginal(String original) {
        this.original = original;
    }
}
