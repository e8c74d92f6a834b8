/*
 * Contract for a device found by a scanner and handed to listeners: name, address, signal strength
 * and advertisement bytes, with setters to refresh them, and Serializable.
 */
package ch.sysatec.ble.lib.scanner;

import android.support.annotation.Nullable;

import java.io.Serializable;

/**
 * An entity discovered during scanning.
 */
public interface DiscoveredEntity extends Serializable {

    @Nullable
    String name();

    @Nullable
    String address();

    @Nullable
    byte[] scanRecord();

    int rssi();

    void setAdvertisementInfo(int rssi, @Nullable byte[] scanRecord);

    void setInfo(@Nullable String name, @Nullable String address);

    /**
     * Redeclared so that implementations spell out equality; BasicDiscoveredEntity matches on
     * address alone.
     */
    @Override
    boolean equals(Object obj);

}
