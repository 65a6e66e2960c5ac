/*
 * Describes a target account and can be built three ways: empty for deserialization, by id alone,
 * or by website and type. isPublic and isPrivate compare the type with the two constants, so a
 * null or unknown type makes both false.
 */
package com.vallenix.merchant.domain;

import java.io.Serializable;

/**
 * An account on a third-party website that vehicles are distributed to. accountType is "public"
 * (the shared account) or "private" (the user's own, with username and password). available and
 * comment come from the website availability list.
 */
public class ShareAccount implements Serializable {
    public static final String ACCOUNT_TYPE_PUBLIC = "public";
    public static final String ACCOUNT_TYPE_PRIVATE = "private";

    private String id;
    private String website;
    private String accountType;
    private String username;
    private String password;
    /**
     * available and comment have getters only, so nothing in this class changes them once they are
     * filled.
     */
    private boolean available;
    private String comment;
    /**
     * Client-only: ticked in a list.
     */
    private transient boolean selected;

    public ShareAccount() {
    }

    /**
     * Sets only id; website, type and credentials stay null, and available stays false.
     */
    public ShareAccount(String id) {
        this.id = id;
    }

    /**
     * Leaves id null; for isPublic or isPrivate to hold, the type must equal one of the constants
     * exactly, case included.
     */
    public ShareAccount(String website, String accountType) {
        this.website = website;
        this.accountType = accountType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isPublic() {
        // The constant is the receiver, so a null accountType gives false instead of an exception.
        return ACCOUNT_TYPE_PUBLIC.equals(accountType);
    }

    public boolean isPrivate() {
        return ACCOUNT_TYPE_PRIVATE.equals(accountType);
    }

    public boolean isAvailable() {
        return available;
    }

    public String getComment() {
        return comment;
    }

    /**
     * selected is transient, so serialization skips it and a restored account reads false.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
