/*
 * Checks BleService's connection lifecycle against a PeripheralStub: connecting and discovery,
 * refused addresses, timeout, failed discovery, local and remote disconnects, bond broadcasts, and
 * connection priority. Each state change is recorded as its name with the status code in
 * parentheses. Time moves only through idle(), because the stub posts its connection answer to the
 * main looper.
 */
package ch.sysatec.ble.lib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import ch.sysatec.ble.lib.stubs.PeripheralStub;
import ch.sysatec.ble.lib.utils.GattAttributes;
import ch.sysatec.ble.lib.utils.HevsAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest extends ServiceTestBase {

    @Test
    public void unbindClosesTheConnection() {
        connect();
        BluetoothGatt gatt = device.gatt();

        // Unbinding the service the controller created closes the GATT and drops the device, the
        // address and the service list.
        controller.get().onUnbind(intent);

        assertTrue(shadowOf(gatt).isClosed());
        assertNull(service.getConnectedDevice());
        assertNull(service.getDeviceAddress());
        assertTrue(service.getSupportedGattServices().isEmpty());

        // The link's end may still be told after the release
        device.dropLink(0);
        // The observer is still registered after the unbind, so the late disconnect is recorded.
        assertEquals(List.of("state GATT_DISCONNECTED(0)"), events);
    }

    @Test
    public void connectsAndDiscoversTheServices() {
        assertTrue(service.connect(ADDRESS, 10000));
        // Within 500 ms of looper time, the posted answer and the discovery both finish, and each
        // step is told in order with status 0.
        idle(500);

        assertEquals(List.of("state GATT_CONNECTING(0)", "state GATT_CONNECTED(0)",
                "state GATT_SERVICES_DISCOVERING(0)", "state GATT_SERVICES_DISCOVERED(0)"), events);
        // connect() is not used here, so devices is not ahead of events, and index 3 is the device
        // of SERVICES_DISCOVERED.
        assertSame(device.device(), devices.get(3));
        Set<UUID> services = new HashSet<>();
        for (BluetoothGattService gattService : service.getSupportedGattServices()) {
            services.add(gattService.getUuid());
        }
        assertEquals(Set.of(GattAttributes.SERV_BATT, GattAttributes.SERV_DEVICE_INF, GattAttributes.SERV_TEMP,
                HevsAttributes.SERV_DEV_BOARD), services);
        assertEquals(HevsAttributes.SERV_DEV_BOARD, service.getSupportedGattService(HevsAttributes.SERV_DEV_BOARD).getUuid());
        assertEquals(ADDRESS, service.getDeviceAddress());
        assertSame(device.device(), service.getConnectedDevice());
        assertEquals(BleServiceObserver.ConnectionState.GATT_SERVICES_DISCOVERED, service.connectionState());
    }

    @Test
    public void malformedAddressIsRefused() {
        // The first address has five octets instead of six. Both refusals return false before
        // anything is told.
        assertFalse(service.connect("00:11:22:33:44", 10000));
        assertFalse(service.connect(null, 10000));
        assertTrue(events.isEmpty());
    }

    @Test
    public void silentDeviceTimesOut() {
        device.setSilent(true);
        // The silent stub never posts its answer, so only the 2000 ms timeout ends the attempt.
        assertTrue(service.connect(ADDRESS, 2000));
        idle(1999);
        assertEquals(List.of("state GATT_CONNECTING(0)"), events);

        // This last millisecond reaches 2000 ms: GATT_CONN_TIMEOUT is reported and disconnecting
        // starts.
        idle(1);

        assertEquals(List.of("state GATT_CONNECTING(0)", "connection error GATT_CONN_TIMEOUT",
                "state GATT_DISCONNECTING(0)"), events);
        assertSame(device.device(), devices.get(1));
    }

    @Test
    public void failedDiscoveryIsAnErrorAndDisconnects() {
        assertTrue(service.connect(ADDRESS, 10000));
        // idle(0) runs only tasks already due, here the stub's connection answer. The GATT then
        // exists, but no discovery has been told.
        idle(0);
        BluetoothGatt gatt = device.gatt();

        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);

        assertEquals(List.of("state GATT_CONNECTING(0)", "state GATT_CONNECTED(0)",
                "connection error GATT_SERVICES_DISCOVERED_ERROR", "state GATT_DISCONNECTING(0)",
                "state GATT_DISCONNECTED(0)"), events);
        // 500 ms more adds nothing, so the failure ends the attempt.
        idle(500);
        assertEquals(5, events.size());
    }

    @Test
    public void disconnectIsToldWithItsCode() {
        connect();
        BluetoothGatt gatt = device.gatt();

        service.disconnect();

        assertEquals(List.of("state GATT_DISCONNECTING(0)", "state GATT_DISCONNECTED(0)"), events);
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(service.getConnectedDevice());
        assertNull(service.getDeviceAddress());
    }

    @Test
    public void linkDroppedByTheDeviceIsADisconnect() {
        connect();

        // 0x13 is 19. It shows in the state text and is returned by statusCode().
        device.dropLink(0x13);

        assertEquals(List.of("state GATT_DISCONNECTED(19)"), events);
        assertEquals(0x13, service.connectionState().statusCode());
        assertNull(service.getConnectedDevice());
    }

    @Test
    public void bondingStatesOfTheConnectedDeviceAreTold() {
        connect();
        PeripheralStub other = new PeripheralStub("66:77:88:99:AA:BB", "Other");

        // The other device's broadcast is ignored. BOND_BONDING maps to BONDING_REQUIRED,
        // BOND_BONDED to BONDED and BOND_NONE to BONDED_NONE, and idle(0) delivers the queued
        // broadcasts.
        device.announceBondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        other.announceBondState(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
        device.announceBondState(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
        device.announceBondState(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED);
        idle(0);

        assertEquals(List.of("bonding BONDING_REQUIRED", "bonding BONDED", "bonding BONDED_NONE"), events);
        assertEquals(List.of(device.device(), device.device(), device.device()), devices.subList(devices.size() - 3, devices.size()));
    }

    @Test
    public void connectionPriorityIsRequested() {
        connect();

        assertTrue(service.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH));
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(device.gatt()).getConnectionPriority());
    }
}
