/*
 * Models the signed-in merchant and also serves as the request body for account actions, so which
 * fields are filled depends on the use. The three-argument constructor sets only mobile, password
 * and verification, newPassword is write-only, and the nested Merchant, UserSummary and
 * SubstituteInfo types are read-only. isIntegral checks the profile fields a user can edit and
 * reuses Vehicle.Address for the location. The nested types are static and Serializable, so a User
 * can be serialized whole.
 */
package com.vallenix.merchant.domain;

import com.vallenix.merchant.utils.StringUtils;

import java.io.Serializable;

/**
 * The signed-in merchant user: account, profile, shop, vehicle counts and the substitute
 * (代运营) service. Also the body of sign-up, password reset and profile updates.
 */
public class User implements Serializable {
    private String id;
    private String mobile;
    private String password;
    /**
     * Has no getter; the only way to set it is the three-argument constructor.
     */
    private String verification;
    /**
     * Write-only: there is a setter but no getter.
     */
    private String newPassword;
    private String avatar;
    private String name;
    private String gender;
    private String publicPhone;
    private String companyName;
    private String companyAddress;
    /**
     * Reuses Vehicle's nested Address type rather than a type of its own.
     */
    private Vehicle.Address address;
    private String weidianUrl;
    private boolean substituted;
    private Merchant merchant;
    private UserSummary vehicleStatistics;
    private SubstituteInfo substituteUser;

    public User() {
    }

    /**
     * Sets only the three credential fields; every other reference stays null and the flag stays
     * false.
     */
    public User(String mobile, String password, String verification) {
        this.mobile = mobile;
        this.password = password;
        this.verification = verification;
    }

    /**
     * True when the profile holds everything UserInfoActivity requires on Save: name, gender,
     * public phone, company name, company address and the address's province.
     */
    public boolean isIntegral() {
        // Each check short-circuits, and address is tested for null before getProvinceCode is
        // called, so a user without an address gives false rather than a NullPointerException.
        // Example: with every text filled but gender blank, the second check gives false.
        return StringUtils.hasText(name) && StringUtils.hasText(gender) && StringUtils.hasText(publicPhone)
                && StringUtils.hasText(companyName) && StringUtils.hasText(companyAddress)
                && address != null && StringUtils.hasText(address.getProvinceCode());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMobile() {
        return mobile;
    }

    public String getPassword() {
        return password;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPublicPhone() {
        return publicPhone;
    }

    public void setPublicPhone(String publicPhone) {
        this.publicPhone = publicPhone;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyAddress() {
        return companyAddress;
    }

    public void setCompanyAddress(String companyAddress) {
        this.companyAddress = companyAddress;
    }

    /**
     * Returns the stored Address itself, so changing it changes this user.
     */
    public Vehicle.Address getAddress() {
        return address;
    }

    public void setAddress(Vehicle.Address address) {
        this.address = address;
    }

    public String getWeidianUrl() {
        return weidianUrl;
    }

    /**
     * substituted and the three nested objects below have getters only and are not changed here;
     * each object is null until filled.
     */
    public boolean isSubstituted() {
        return substituted;
    }

    public Merchant getMerchant() {
        return merchant;
    }

    public UserSummary getVehicleStatistics() {
        return vehicleStatistics;
    }

    public SubstituteInfo getSubstituteUser() {
        return substituteUser;
    }

    /**
     * The user's shop as shown when it is shared.
     */
    public static class Merchant implements Serializable {
        /**
         * Both fields are read-only and null when absent.
         */
        private String logo;
        private String name;

        public String getLogo() {
            return logo;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Vehicle counts. occupiedPosition and substitutePosition are the used and total positions of
     * the substitute service; substituteOffline counts its offline vehicles.
     */
    public static class UserSummary implements Serializable {
        /**
         * All counts are ints defaulting to 0, so an absent count reads as zero.
         */
        private int online;
        private int offline;
        private int sold;
        private int occupiedPosition;
        private int substitutePosition;
        private int substituteOffline;

        public int getOnline() {
            return online;
        }

        public int getOffline() {
            return offline;
        }

        public int getSold() {
            return sold;
        }

        public int getOccupiedPosition() {
            return occupiedPosition;
        }

        public int getSubstitutePosition() {
            return substitutePosition;
        }

        public int getSubstituteOffline() {
            return substituteOffline;
        }
    }

    /**
     * The substitute service: status is "invalid", "expired" or "active".
     */
    public static class SubstituteInfo implements Serializable {
        /**
         * Plain text, not an enum: compare it with the three values; a null status matches none of
         * them.
         */
        private String status;
        /**
         * Is 0 when absent, the same as a real value of 0.
         */
        private int leftDays;
        /**
         * Null when absent; check it before reading begin or end.
         */
        private ServiceDate serviceDate;

        public String getStatus() {
            return status;
        }

        public int getLeftDays() {
            return leftDays;
        }

        public ServiceDate getServiceDate() {
            return serviceDate;
        }

        /**
         * Service period, ISO-8601 dates.
         */
        public static class ServiceDate implements Serializable {
            /**
             * Kept as text; parsing is left to whoever reads them.
             */
            private String begin;
            private String end;

            public String getBegin() {
                return begin;
            }

            public String getEnd() {
                return end;
            }
        }
    }
}
