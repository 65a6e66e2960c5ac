/*
 * A mutable pair of mobile number and password, filled through setters before it is sent. Being
 * Serializable, it can also travel in an Intent or Bundle.
 */
package com.vallenix.merchant.domain;

import java.io.Serializable;

/**
 * Sign-in request body.
 */
public class AuthRequest implements Serializable {
    private String mobile;
    private String password;

    public AuthRequest() {
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
