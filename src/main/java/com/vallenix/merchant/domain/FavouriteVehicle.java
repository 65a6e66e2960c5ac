/*
 * Wraps a single Vehicle, read-only; vehicle stays null unless deserialization fills it.
 */
package com.vallenix.merchant.domain;

import java.io.Serializable;

/**
 * A market vehicle the user marked as a favourite.
 */
public class FavouriteVehicle implements Serializable {
    private Vehicle vehicle;

    public FavouriteVehicle() {
    }

    public Vehicle getVehicle() {
        return vehicle;
    }
}
