// Stand-in for a BLE peripheral, used by the tests only: no machine here has a BLE device.
package ch.sysatec.ble.lib.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import ch.sysatec.ble.lib.utils.GattAttributes;
import ch.sysatec.ble.lib.utils.HevsAttributes;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a BLE peripheral, which no machine here has. It plays one device through
 * Robolectric's Bluetooth shadows: it advertises to the LE scan callbacks of the default adapter,
 * answers a connection and offers its GATT table for discovery (the battery, device information
 * and temperature services, and the board service). Each characteristic value is stored bytes,
 * returned by reads and replaced by writes; the shadows answer those commands.
 */
public final class PeripheralStub {

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final List<BluetoothGattService> table = new ArrayList<>();
    private BluetoothGatt gatt;
    private boolean silent;

    public PeripheralStub(String address, String name) {
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);

        table.add(service(GattAttributes.SERV_BATT,
                characteristic(GattAttributes.CHAR_BATT_LEVEL, READ | NOTIFY, 87)));
        table.add(service(GattAttributes.SERV_DEVICE_INF,
                characteristic(GattAttributes.CHAR_DEVICE_NAME, READ, name.getBytes(StandardCharsets.UTF_8))));
        table.add(service(GattAttributes.SERV_TEMP,
                characteristic(GattAttributes.CHAR_TEMP_MEASURE, NOTIFY | INDICATE, 0x00, 0x6A, 0x01, 0x00, 0xFF)));
        table.add(service(HevsAttributes.SERV_DEV_BOARD,
                characteristic(HevsAttributes.CHAR_BTN_VALUES, READ | NOTIFY, 0x00),
                characteristic(HevsAttributes.CHAR_LED_CTRL, READ | WRITE, 0x00),
                characteristic(HevsAttributes.CHAR_BAT_VOLTAGE, READ | NOTIFY, 0xE4, 0x0C)));
    }

    public BluetoothDevice device() {
        return device;
    }

    /** The connection that the library opened, or null before it connects. */
    public BluetoothGatt gatt() {
        return gatt;
    }

    /** A silent device never answers a connection request. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Sends one advertisement, with its name in the scan record, to every running LE scan. */
    public void advertise(int rssi) {
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[5 + name.length];
        // AD structures: flags (LE general discoverable, no BR/EDR), then the complete local name
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    /**
     * Sends a new value of a characteristic as a notification or an indication, as the client
     * configured it; nothing is sent while its configuration is disabled.
     */
    public void push(UUID characteristicId, byte[] value) {
        BluetoothGattCharacteristic characteristic = find(characteristicId);
        byte[] config = characteristic.getDescriptor(GattAttributes.CLIENT_CHAR_CONFIG_DESC).getValue();
        if (config == null || (config[0] & 0x03) == 0) return;

        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }

    /** Announces a bond state change of this device, as the system broadcasts it. */
    public void announceBondState(int state, int previousState) {
        shadowOf(device).setBondState(state);
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previousState);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** The device ends the link from its side, with the given reason code. */
    public void dropLink(int status) {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    private BluetoothGattCharacteristic find(UUID characteristicId) {
        for (BluetoothGattService service : table) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicId);
            if (characteristic != null) return characteristic;
        }
        return null;
    }

    private void onConnect(BluetoothGatt gatt) {
        this.gatt = gatt;
        for (BluetoothGattService service : table) {
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & (NOTIFY | INDICATE)) != 0) {
                    shadowOf(gatt).allowCharacteristicNotification(characteristic);
                }
            }
        }
        // A device answers after the request has returned, never inside it
        if (!silent) {
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
        }
    }

    private static BluetoothGattService service(UUID id, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(UUID id, int properties, int... value) {
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) bytes[i] = (byte) value[i];
        return characteristic(id, properties, bytes);
    }

    private static BluetoothGattCharacteristic characteristic(UUID id, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        if ((properties & (NOTIFY | INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(GattAttributes.CLIENT_CHAR_CONFIG_DESC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }
}
