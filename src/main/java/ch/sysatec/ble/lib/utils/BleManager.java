package ch.sysatec.ble.lib.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Utility class to return some useful information about the state of the BLE Manager and the
 * connection state.
 *
 * It can be considered as a simplified wrapper of the BLE implementation.
 */
public final class BleManager {

    /**
     * Check if the system supports BLE devices and the adapter exist.
     *
     * @param context {@link Context} used to obtain the {@link BluetoothManager} of the app.
     * Shall not be null.
     *
     * @return true if BLE devices are available
     */
    public static boolean isBleHardwareAvailable(Context context) {
        // A null context yields false instead of throwing.
        if (context == null)                                                        return false;

        // get a reference to the BluetoothAdapter through BluetoothManager
        BluetoothManager bluetoothManager = (BluetoothManager)
                context.getSystemService(Context.BLUETOOTH_SERVICE);
        // No Bluetooth system service is reported as no hardware.
        if (bluetoothManager == null)                                               return false;

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // A missing adapter means there is no Bluetooth radio, so the BLE feature check is
        // skipped.
        if (bluetoothAdapter == null)                                               return false;

        // Check for Bluetooth LE Support.
        // In production use this check to exclude all devices that does not support BLE.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }


    /**
     * Check if the bluetooth adapter of the device is enabled or not.
     *
     * @param context {@link Context} used to obtain the {@link BluetoothManager} of the app.
     * Shall not be null.
     *
     * @return true if the Bluetooth adapter is enabled.
     */
    public static boolean isBtEnabled(Context context) {
        // Same guard chain as isBleHardwareAvailable. Any missing piece reports the adapter as
        // disabled.
        if (context == null)                                                        return false;

        // get a reference to the BluetoothAdapter through BluetoothManager
        BluetoothManager bluetoothManager = (BluetoothManager)
                context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null)                                               return false;

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null)                                               return false;

        // Only says whether the radio is switched on, not whether BLE is supported.
        return bluetoothAdapter.isEnabled();
    }
}
