/*
 * Mutable record of one device seen while scanning. setInfo sets the name and address,
 * setAdvertisementInfo sets the signal strength and raw advertisement bytes, and the constructor
 * calls both. Identity rests on the address alone, compared without regard to case, so a later
 * sighting of the same device equals the earlier entry and lands in the same hash bucket.
 */
package ch.sysatec.ble.lib.scanner;

import android.support.annotation.Nullable;

import java.util.Locale;

public class BasicDiscoveredEntity implements DiscoveredEntity {

    @Nullable
    protected String mName;
    @Nullable
    protected String mAddress;
    protected int mRssi;
    @Nullable
    protected byte[] mScanRecord;

    public BasicDiscoveredEntity(@Nullable String name, @Nullable String address, int rssi, @Nullable byte[] scanRecord) {
        setInfo(name, address);
        setAdvertisementInfo(rssi, scanRecord);
    }

    @Override
    @Nullable
    public String name() {
        return mName;
    }

    @Override
    @Nullable
    public String address() {
        return mAddress;
    }

    @Override
    @Nullable
    public byte[] scanRecord() {
        return mScanRecord;
    }

    @Override
    public int rssi() {
        return mRssi;
    }

    @Override
    public void setAdvertisementInfo(int rssi, @Nullable byte[] scanRecord) {
        mRssi = rssi;
        // Keeps the caller's array reference rather than a copy, so later changes to that array
        // show through scanRecord().
        mScanRecord = scanRecord;
    }

    @Override
    public void setInfo(@Nullable String name, @Nullable String address) {
        mName = name;
        mAddress = address;
    }

    /**
     *
     * @param that object to compare with
     * @return true if both addresses are set and equal, ignoring case
     */
    @Override
    public boolean equals(Object that) {

        if(that == null) {
            return false;
        }

        if(that instanceof BasicDiscoveredEntity) {
            BasicDiscoveredEntity bde = (BasicDiscoveredEntity) that;
            // If either address is missing the entities never match, even when every other field
            // is the same.
            if(mAddress == null || bde.address() == null)
                return false;
            return mAddress.equalsIgnoreCase(bde.address());
        }
        else
            return false;
    }

    /**
     * @return hash of the address ignoring case, so that equal entities share it
     */
    @Override
    public int hashCode() {
        // Locale.ROOT makes the upper-casing independent of the device locale, so "aa:bb" and
        // "AA:BB" always hash alike, as equals requires.
        return mAddress == null ? 0 : mAddress.toUpperCase(Locale.ROOT).hashCode();
    }
}
