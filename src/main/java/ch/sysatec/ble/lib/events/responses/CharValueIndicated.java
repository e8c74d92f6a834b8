/*
 * Event carrying a characteristic whose value arrived by indication; the constructor tags it
 * GATT_CHAR_VALUE_INDICATED, and characteristic() returns the stored object unchanged.
 */
package ch.sysatec.ble.lib.events.responses;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

public final class CharValueIndicated extends BleGattResponse<BluetoothGattCharacteristic> {

    public CharValueIndicated(@NonNull BluetoothGattCharacteristic characteristic) {
        super(ResponseType.GATT_CHAR_VALUE_INDICATED, characteristic);
    }

    @NonNull
    public final BluetoothGattCharacteristic characteristic() {
        return mExtra;
    }
}
