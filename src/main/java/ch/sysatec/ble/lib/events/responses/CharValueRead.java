/*
 * Event carrying a characteristic after a completed read. The constructor tags it
 * GATT_CHAR_VALUE_READ, and characteristic() hands back the same object it was given.
 */
package ch.sysatec.ble.lib.events.responses;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

/**
 * This class is essentially a wrapper
 */
public final class CharValueRead extends BleGattResponse<BluetoothGattCharacteristic> {

    public CharValueRead(@NonNull BluetoothGattCharacteristic characteristic) {
        super(ResponseType.GATT_CHAR_VALUE_READ, characteristic);
    }

    @NonNull
    public final BluetoothGattCharacteristic characteristic() {
        return mExtra;
    }

}
