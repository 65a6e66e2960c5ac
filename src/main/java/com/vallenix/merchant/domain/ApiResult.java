/*
 * Carries a plain API answer as two strings with getters only; nothing in this class sets them, so
 * both stay null until filled from outside.
 */
package com.vallenix.merchant.domain;

import java.io.Serializable;

/**
 * Plain answer: a result value, or a message when the request failed.
 */
public class ApiResult implements Serializable {
    private String result;
    private String message;

    public ApiResult() {
    }

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
