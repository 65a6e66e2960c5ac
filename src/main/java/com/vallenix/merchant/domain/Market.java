/*
 * Declares no fields; an instance carries nothing beyond its type.
 */
package com.vallenix.merchant.domain;

import java.io.Serializable;

/**
 * A market (retrieveMarkets). No caller reads its fields.
 */
public class Market implements Serializable {

    public Market() {
    }
}
