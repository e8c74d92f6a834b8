/*
 * Runs a BleFragment through real fragment transactions on a Robolectric activity that hands out
 * the bound BleService. It checks that the fragment is told the service's current state when it
 * resumes and hears nothing while paused. It also checks that it refuses a missing entity and a
 * host that does not implement BleServiceInterface.
 */
package ch.sysatec.ble.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import ch.sysatec.ble.lib.core.BleService;
import ch.sysatec.ble.lib.scanner.BasicDiscoveredEntity;
import ch.sysatec.ble.lib.stubs.PeripheralStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleFragmentTest {

    /** The app's part: an activity that shares the bound service with its fragments. */
    public static class HostActivity extends FragmentActivity implements BleServiceInterface {
        /**
         * Static because Robolectric creates the activity itself. bindService sets it before each
         * activity is built.
         */
        static BleService service;

        @Override
        public BleService getBleService() {
            return service;
        }
    }

    /** A screen of the app that records the states it is told. */
    public static class DeviceFragment extends BleFragment {
        /**
         * Each state name is stored at the same index as its device.
         */
        final List<String> states = new ArrayList<>();
        final List<BluetoothDevice> devices = new ArrayList<>();

        @Override
        public void onConnectionStateChanged(BluetoothDevice device, ConnectionState state) {
            devices.add(device);
            states.add(state.name());
        }
    }

    private final PeripheralStub device = new PeripheralStub("00:11:22:33:44:55", "Board");
    private final BasicDiscoveredEntity entity = new BasicDiscoveredEntity("Board", "00:11:22:33:44:55", -40, null);
    private BleService service;

    @Before
    public void bindService() {
        // Binds directly on the created service with an empty Intent; the result of initialize is
        // not checked here.
        BleService created = Robolectric.buildService(BleService.class).create().get();
        service = ((BleService.LocalBinder) created.onBind(new Intent())).getService();
        service.initialize(RuntimeEnvironment.getApplication());
        HostActivity.service = service;
    }

    @Test
    public void observesTheServiceBetweenResumeAndPause() {
        ActivityController<HostActivity> activity = Robolectric.buildActivity(HostActivity.class).setup();
        DeviceFragment fragment = BleFragment.newInstance(entity, DeviceFragment.class);
        activity.get().getSupportFragmentManager().beginTransaction().add(fragment, "device").commitNow();

        // Adding the fragment to a resumed activity resumes it at once. It reads its entity and is
        // told the current state: disconnected, with no device.
        assertEquals(entity, fragment.mEntity);
        assertEquals(List.of("GATT_DISCONNECTED"), fragment.states);
        assertNull(fragment.devices.get(0));

        // CONNECTING is told before the pause. The rest of the connection happens during the 500
        // ms while the fragment is paused.
        service.connect("00:11:22:33:44:55", 10000);
        activity.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of("GATT_DISCONNECTED", "GATT_CONNECTING"), fragment.states);

        // On resume, only the current state is told, with the connected device. The steps missed
        // while paused are not replayed.
        activity.resume();
        assertEquals(List.of("GATT_DISCONNECTED", "GATT_CONNECTING", "GATT_SERVICES_DISCOVERED"), fragment.states);
        assertSame(device.device(), fragment.devices.get(2));
    }

    @Test
    public void activityMayShareNoService() {
        // With no service shared, resuming and pausing must tell nothing and not fail.
        HostActivity.service = null;
        ActivityController<HostActivity> activity = Robolectric.buildActivity(HostActivity.class).setup();
        DeviceFragment fragment = BleFragment.newInstance(entity, DeviceFragment.class);
        activity.get().getSupportFragmentManager().beginTransaction().add(fragment, "device").commitNow();

        activity.pause();

        assertEquals(List.of(), fragment.states);
    }

    @Test
    public void fragmentWithoutEntityIsRefused() {
        FragmentActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The null entity is checked only when the fragment attaches, so the throw comes from
        // commitNow.
        DeviceFragment fragment = BleFragment.newInstance(null, DeviceFragment.class);

        assertThrows(IllegalArgumentException.class,
                () -> activity.getSupportFragmentManager().beginTransaction().add(fragment, "device").commitNow());
    }

    @Test
    public void activityMustShareTheService() {
        // A plain FragmentActivity lacks BleServiceInterface, and the fragment reports this as a
        // ClassCastException with this message.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DeviceFragment fragment = BleFragment.newInstance(entity, DeviceFragment.class);

        ClassCastException error = assertThrows(ClassCastException.class,
                () -> activity.getSupportFragmentManager().beginTransaction().add(fragment, "device").commitNow());
        assertEquals("Activity must implement the 'BleServiceInterface'.", error.getMessage());
    }
}
