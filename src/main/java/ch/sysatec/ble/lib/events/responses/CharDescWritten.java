/*
 * Wraps a descriptor whose write has completed. When that descriptor is the client characteristic
 * configuration descriptor, checkNotifIndState decodes its two value bytes as a little-endian
 * short into one of the CCCDValue states.
 */
package ch.sysatec.ble.lib.events.responses;

import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;

import ch.sysatec.ble.lib.utils.GattAttributes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class CharDescWritten extends BleGattResponse<BluetoothGattDescriptor> {

    public CharDescWritten(@NonNull BluetoothGattDescriptor desc) {
        super(ResponseType.GATT_CHAR_DESC_WRITTEN, desc);
    }

    @NonNull
    public final BluetoothGattDescriptor descriptor() {
        return mExtra;
    }

    public enum CCCDValue {
        UNKNOWN,
        NOTIF_IND_DISABLED,
        NOTIFICATIONS_ENABLED,
        INDICATIONS_ENABLED,
        NOTIF_IND_ENABLED
    }

    public final CCCDValue checkNotifIndState() {

        if(mExtra != null && mExtra.getUuid().equals(GattAttributes.CLIENT_CHAR_CONFIG_DESC)) {

            // A configuration value of any length other than two bytes cannot be decoded, so it
            // gives UNKNOWN.
            if(mExtra.getValue().length != 2)
                return CCCDValue.UNKNOWN;

            // Low byte first, so bytes {0x01, 0x00} give 1 (NOTIFICATIONS_ENABLED) and {0x03,
            // 0x00} give 3 (NOTIF_IND_ENABLED).
            short val = ByteBuffer.wrap(mExtra.getValue()).order(ByteOrder.LITTLE_ENDIAN).getShort();

            switch(val) {
                case 0x0000:
                    return CCCDValue.NOTIF_IND_DISABLED;
                case 0x0001:
                    return CCCDValue.NOTIFICATIONS_ENABLED;
                case 0x0002:
                    return CCCDValue.INDICATIONS_ENABLED;
                case 0x0003:
                    return CCCDValue.NOTIF_IND_ENABLED;
                default:
                    return CCCDValue.UNKNOWN;

            }
        }
        // A null payload or any other descriptor UUID also reports UNKNOWN.
        return CCCDValue.UNKNOWN;
    }
}
