/*
 * Three read-only strings; with no setters or defaults, each is null unless deserialization fills
 * it.
 */
package com.vallenix.merchant.domain;

import java.io.Serializable;

/**
 * The chat account of the signed-in user.
 */
public class HXResponse implements Serializable {
    private String username;
    private String password;
    private String nickname;

    public HXResponse() {
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getNickname() {
        return nickname;
    }
}
