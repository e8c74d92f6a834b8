/*
 * Event carrying a characteristic whose value arrived by notification; the constructor tags it
 * GATT_CHAR_VALUE_NOTIFIED, and characteristic() returns the stored object unchanged.
 */
package ch.sysatec.ble.lib.events.responses;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

public final class CharValueNotified extends BleGattResponse<BluetoothGattCharacteristic> {

    public CharValueNotified(@NonNull BluetoothGattCharacteristic characteristic) {
        super(ResponseType.GATT_CHAR_VALUE_NOTIFIED, characteristic);
    }

    @NonNull
    public final BluetoothGattCharacteristic characteristic() {
        return mExtra;
    }
}
