package com.vallenix.merchant.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes an external website a user can share to. It holds display data (key, logo, name,
 * comment, logo resource id), an enabled flag and a list of credentials. Each credential is
 * classed as public or private by its accountType, compared ignoring case, and lookups scan the
 * list and take the first match. getCredentialId prefers a private credential over a public one,
 * and getPublicShareAccount turns a public credential into a share account keyed by the website
 * key. The no-arg constructor starts with an empty credential list, while Builder passes its
 * credentials as given and may leave them null.
 */
public class ThirdPartyWebsite implements Serializable {
    private String key;
    private String logo;
    private String name;
    private String comment;
    private int logoResourceId = 0;
    /**
     * Starts empty only for the no-arg constructor. The full constructor and setCredentials may
     * store null, which the credential methods below handle.
     */
    private List<Credential> credentials = new ArrayList<>();
    private boolean enabled;

    public ThirdPartyWebsite() {
    }

    /**
     * Stores the list reference itself, so later changes to the caller's list also show up here.
     */
    public ThirdPartyWebsite(String key, String logo, String name, int logoResourceId, List<Credential> credentials, boolean enabled) {
        this.key = key;
        this.logo = logo;
        this.name = name;
        this.logoResourceId = logoResourceId;
        this.credentials = credentials;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public int getLogoResourceId() {
        return logoResourceId;
    }

    public void setLogoResourceId(int logoResourceId) {
        this.logoResourceId = logoResourceId;
    }

    /**
     * Replaces a null list with a new empty one before returning, so callers always get a list
     * they can add to.
     */
    public List<Credential> getCredentials() {
        if (credentials == null) {
            credentials = new ArrayList<>();
        }
        return credentials;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCredentials(List<Credential> credentials) {
        this.credentials = credentials;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * False for both a null and an empty list. Every lookup below goes through this guard, so a
     * null list is never iterated.
     */
    public boolean hasCredentials() {
        return credentials != null && credentials.size() > 0;
    }

    public boolean hasPublicCredentials() {
        boolean hasPublic = false;
        if (hasCredentials()) {
            for (Credential credential : credentials) {
                if (credential.isPublic()) {
                    hasPublic = true;
                    break;
                }
            }
        }
        return hasPublic;
    }

    public boolean hasPrivateCredentials() {
        boolean hasPrivate = false;
        if (hasCredentials()) {
            for (Credential credential : credentials) {
                if (credential.isPrivate()) {
                    hasPrivate = true;
                    break;
                }
            }
        }
        return hasPrivate;
    }

    /**
     * Returns the first private credential in list order, or null when there is none.
     */
    public Credential getPrivateCredential() {
        if (hasCredentials()) {
            for (Credential credential : credentials) {
                if (credential.isPrivate()) {
                    return credential;
                }
            }
        }
        return null;
    }

    public Credential getPublicCredential() {
        if (hasCredentials()) {
            for (Credential credential : credentials) {
                if (credential.isPublic()) {
                    return credential;
                }
            }
        }
        return null;
    }

    public void addCredential(final Credential credential) {
        if (credentials == null) {
            credentials = new ArrayList<>();
        }
        credentials.add(credential);
    }

    /**
     * @return public account
     */
    public ShareAccount getPublicShareAccount() {
        // Only the website key and the public type are set. The credential's own id, username and
        // password are not copied into the account.
        ShareAccount publicAccount = null;
        if (getPublicCredential() != null) {
            publicAccount = new ShareAccount();
            publicAccount.setWebsite(getKey());
            publicAccount.setAccountType(Credential.TYPE_PUBLIC);
        }
        return publicAccount;
    }

    /**
     * @return credentialId
     */
    public String getCredentialId() {
        // Example: with credentials [public p1, private k2] the result is "k2", because a private
        // one wins regardless of order. With only [public p1] it is "p1". With no credentials, or
        // only types that are neither public nor private, it is null.
        return hasPrivateCredentials()
                ? getPrivateCredential().getId()
                : hasPublicCredentials()
                ? getPublicCredential().getId()
                : null;
    }

    /**
     * Collects the same fields as the full constructor. Values that are not set keep Java
     * defaults, so enabled is false, logoResourceId is 0 and credentials is null.
     */
    public static class Builder {
        private String key;
        private String logo;
        private String name;
        private int logoResourceId;
        private List<Credential> credentials;
        private boolean enabled;

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setLogo(String logo) {
            this.logo = logo;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setLogoResourceId(int logoResourceId) {
            this.logoResourceId = logoResourceId;
            return this;
        }

        public Builder setCredentials(List<Credential> credentials) {
            this.credentials = credentials;
            return this;
        }

        public ThirdPartyWebsite build() {
            return new ThirdPartyWebsite(key, logo, name, logoResourceId, credentials, enabled);
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
    }

    /**
     * A login for the website. An accountType other than public or private, including null, makes
     * both isPublic and isPrivate false, so every lookup above ignores that credential.
     */
    public static class Credential implements Serializable {
        public static final String TYPE_PUBLIC = "public";
        public static final String TYPE_PRIVATE = "private";
        private String id;
        private String username;
        private String password;
        private String accountType;

        public Credential() {
        }

        public Credential(String id, String username, String password, String accountType) {
            this.id = id;
            this.username = username;
            this.password = password;
            this.accountType = accountType;
        }

        public static Credential create(String id, String username, String password, String accountType) {
            return new Credential(id, username, password, accountType);
        }

        public boolean isPublic() {
            return TYPE_PUBLIC.equalsIgnoreCase(accountType);
        }

        public boolean isPrivate() {
            return TYPE_PRIVATE.equalsIgnoreCase(accountType);
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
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

        public String getAccountType() {
            return accountType;
        }

        public void setAccountType(String accountType) {
            this.accountType = accountType;
        }
    }
}
