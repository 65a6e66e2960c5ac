/*
 * Holds a contact and its enquiry records as read-only values: there are no setters, so every
 * field is filled by deserialization, and absent ones stay null or false.
 */
package com.vallenix.merchant.domain;

import java.io.Serializable;
import java.util.List;

/**
 * A customer of the merchant, with the records of the vehicles they asked about. sex is "男" or
 * "女"; createAt is an ISO-8601 time.
 */
public class CRMContact implements Serializable {
    private String id;
    private String name;
    private String sex;
    private String mobile;
    private boolean merchant;
    private String origin;
    /**
     * Has no initializer, so it is null unless filled; check it before iterating.
     */
    private List<CRMContactRecord> recordList;

    public CRMContact() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getMobile() {
        return mobile;
    }

    public boolean isMerchant() {
        return merchant;
    }

    public String getOrigin() {
        return origin;
    }

    public List<CRMContactRecord> getRecordList() {
        return recordList;
    }

    /**
     * Static and Serializable, because the records are serialized inside the contact's list.
     */
    public static class CRMContactRecord implements Serializable {
        private String carModel;
        /**
         * Kept as text; parsing the time is left to whoever reads it.
         */
        private String createAt;

        public String getCarModel() {
            return carModel;
        }

        public String getCreateAt() {
            return createAt;
        }
    }
}
