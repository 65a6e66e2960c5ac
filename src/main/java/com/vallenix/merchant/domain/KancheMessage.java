/*
 * Declares no fields or methods, only the public no-arg constructor.
 */
package com.vallenix.merchant.domain;

import java.io.Serializable;

/**
 * A message to the merchant (retrieveMessages). No caller reads its fields.
 */
public class KancheMessage implements Serializable {

    public KancheMessage() {
    }
}
