/*
 * Checks BleManager's two static queries against Robolectric's package manager and default
 * adapter. Each query answers true only with a context, Bluetooth support, and the BLE feature or
 * an enabled adapter respectively.
 */
package ch.sysatec.ble.lib.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void tellsWhetherBleIsThereAndBluetoothIsOn() {
        // Robolectric starts without the BLE feature and with the adapter off.
        assertFalse(BleManager.isBleHardwareAvailable(context));
        assertFalse(BleManager.isBtEnabled(context));

        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);

        assertTrue(BleManager.isBleHardwareAvailable(context));
        assertTrue(BleManager.isBtEnabled(context));
    }

    @Test
    public void answersNoWithoutContextOrBluetooth() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertFalse(BleManager.isBleHardwareAvailable(null));
        assertFalse(BleManager.isBtEnabled(null));

        // Even with the feature declared, no Bluetooth support makes both queries answer false, as
        // a null context does.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(BleManager.isBleHardwareAvailable(context));
        assertFalse(BleManager.isBtEnabled(context));
    }
}
