/*
 * Event raised after a characteristic write completes. The constructor tags it
 * GATT_CHAR_VALUE_WRITTEN, and characteristic() returns the very object passed in, not a copy.
 */
package ch.sysatec.ble.lib.events.responses;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

/**
 * Wrapper class which outputs the characteristic which has been written
 */
public final class CharValueWritten extends BleGattResponse<BluetoothGattCharacteristic> {

    public CharValueWritten(@NonNull BluetoothGattCharacteristic characteristic) {
        super(ResponseType.GATT_CHAR_VALUE_WRITTEN, characteristic);
    }

    @NonNull
    public final BluetoothGattCharacteristic characteristic() {
        return mExtra;
    }
}
