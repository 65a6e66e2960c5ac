/*
 * Declares no fields; only its type and the no-arg constructor exist.
 */
package com.vallenix.merchant.domain;

import java.io.Serializable;

/**
 * Body of updateStatusAndPrice. No caller fills it.
 */
public class VehicleStatus implements Serializable {

    public VehicleStatus() {
    }
}
