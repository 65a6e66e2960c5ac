/*
 * Carries the sign-in answer: the token, identity fields and a nested User. name and user have
 * getters only; the other fields can also be set.
 */
package com.vallenix.merchant.domain;

import java.io.Serializable;

/**
 * Sign-in answer. An empty token means the sign-in failed; user.id equals userId.
 */
public class AuthResponse implements Serializable {
    private String token;
    private String userId;
    private String username;
    private String mobile;
    private String name;
    /**
     * Only userId has a setter, so changing it here leaves the nested user's id as it was.
     */
    private User user;

    public AuthResponse() {
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getName() {
        return name;
    }

    public User getUser() {
        return user;
    }
}
