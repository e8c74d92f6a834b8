/*
 * Checks BleScanner against PeripheralStub advertisements on Robolectric's default adapter, which
 * setUp enables. The listener only collects: the entities found in order, scan errors, and a count
 * of stop notifications.
 */
package ch.sysatec.ble.lib.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import ch.sysatec.ble.lib.exceptions.BleScanException;
import ch.sysatec.ble.lib.stubs.PeripheralStub;
import ch.sysatec.ble.lib.utils.GattAttributes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {

    private final List<DiscoveredEntity> found = new ArrayList<>();
    private final List<BleScanException> errors = new ArrayList<>();
    private int stops;

    private final DiscoveryListener listener = new DiscoveryListener() {
        @Override
        public void entityFoundIndication(Scanner scanner, DiscoveredEntity entity) {
            found.add(entity);
        }

        @Override
        public void scanningStoppedIndication(Scanner scanner) {
            stops++;
        }

        @Override
        public void onScanningError(Scanner scanner, BleScanException exception) {
            errors.add(exception);
        }
    };

    private BluetoothAdapter adapter;
    private BleScanner scanner;

    @Before
    public void setUp() {
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        scanner = new BleScanner(adapter, listener);
    }

    @Test
    public void scansForATimeAndReportsEachAdvertisement() {
        PeripheralStub thermometer = new PeripheralStub("00:11:22:33:44:55", "Thermo");
        PeripheralStub board = new PeripheralStub("66:77:88:99:AA:BB", "Board");

        // A 1000 ms scan with a service UUID. Both advertisements are reported, although the
        // stub's record holds only flags and a name.
        assertTrue(scanner.startScanningFor(1000, GattAttributes.SERV_TEMP));
        assertTrue(scanner.isScanning());
        thermometer.advertise(-40);
        board.advertise(-70);

        assertEquals(2, found.size());
        assertEquals("Thermo", found.get(0).name());
        assertEquals("00:11:22:33:44:55", found.get(0).address());
        assertEquals(-40, found.get(0).rssi());
        assertEquals("Board", found.get(1).name());
        assertEquals("66:77:88:99:AA:BB", found.get(1).address());
        assertEquals(-70, found.get(1).rssi());
        // The record as the stub builds it: a flags structure of length 2 (type 1, value 6), then
        // length 6 for type 9 followed by the five name bytes.
        assertArrayEquals(new byte[]{2, 1, 6, 6, 9, 'B', 'o', 'a', 'r', 'd'}, found.get(1).scanRecord());

        // Reaching 1000 ms stops the scan by itself and tells the listener once. The stub
        // advertises only to registered callbacks, so found stays at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(scanner.isScanning());
        assertEquals(1, stops);
        board.advertise(-70);
        assertEquals(2, found.size());
    }

    @Test
    public void stopIsToldOnce() {
        assertTrue(scanner.startScanning());
        // The second stop finds no running scan and tells nothing, and no LE callback is left.
        scanner.stopScanning();
        scanner.stopScanning();

        assertFalse(scanner.isScanning());
        assertEquals(1, stops);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void disabledAdapterIsAnErrorAndStartsNothing() {
        shadowOf(adapter).setEnabled(false);

        // Reason 1 is the Bluetooth-disabled case. startScanning returns false and registers no
        // callback.
        assertFalse(scanner.startScanning());
        assertEquals(1, errors.size());
        assertEquals(1, errors.get(0).reason());
        assertFalse(scanner.isScanning());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void entitiesAreEqualByAddressAlone() {
        BasicDiscoveredEntity entity = new BasicDiscoveredEntity("A", "00:11:22:33:44:55", -40, null);

        // Same address in lower case, with a different name, RSSI and record. Equality and hash
        // depend only on the address, compared without case, so the set keeps one entry.
        BasicDiscoveredEntity seenAgain = new BasicDiscoveredEntity("B", "00:11:22:33:44:55".toLowerCase(), -90, new byte[]{1});
        assertEquals(entity, seenAgain);
        assertEquals(1, new HashSet<>(List.of(entity, seenAgain)).size());
        assertNotEquals(entity, new BasicDiscoveredEntity("A", "00:11:22:33:44:56", -40, null));
        // An entity without an address is unequal even to itself.
        BasicDiscoveredEntity anonymous = new BasicDiscoveredEntity("A", null, -40, null);
        assertNotEquals(anonymous, anonymous);
        assertNotEquals(entity, anonymous);
    }
}
