package ch.sysatec.ble.lib.utils;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Utility class that contains some helper methods to tune the behavior of a
 * {@link BluetoothGattCharacteristic}.
 */
public final class CharacteristicHelper {

    private CharacteristicHelper() {}


    /**
     * Check if a {@link BluetoothGattCharacteristic} has a property and trace a warning if the
     * characteristic does not have this property.
     *
     * @param chr char (obtained from the GATT servers) on which the property is checked. Can be
     * null and then the test will return false.
     * @param property property that shall be tested.
     *
     * @return true if the property is found in the characteristic; else false.
     */
    public static boolean checkProperty(BluetoothGattCharacteristic chr,
                                        int property) {

        // property is a PROPERTY_* bit mask. Any matching bit passes, so PROPERTY_READ |
        // PROPERTY_NOTIFY succeeds when only one is present.
        boolean hasPermission = (chr != null) && ((chr.getProperties() & property) != 0);
        if (!hasPermission) {
            // A null chr is also warned about and is formatted as "null".
            Logger.wrn("No permission '%d' for char '%s'", property, chr);
        }

        return hasPermission;
    }
}
