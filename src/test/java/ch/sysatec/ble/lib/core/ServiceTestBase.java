/*
 * Gives the core tests a BleService that is bound and initialized through a Robolectric
 * ServiceController, a PeripheralStub board at ADDRESS, and an observer that turns each callback
 * into a short string. The responses list keeps the response objects, and afterResponse lets a
 * test act inside a response, as an app's observer would. Tests move time with idle(), because the
 * stub answers connections through the main looper.
 */
package ch.sysatec.ble.lib.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Looper;

import ch.sysatec.ble.lib.events.commands.BleCommand;
import ch.sysatec.ble.lib.events.commands.CommandStatus;
import ch.sysatec.ble.lib.events.responses.BleGattResponse;
import ch.sysatec.ble.lib.stubs.PeripheralStub;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * A {@link BleService} bound and initialized as an app does it, a stand-in device to connect to,
 * and an observer that records what it is told.
 */
abstract class ServiceTestBase {

    static final String ADDRESS = "00:11:22:33:44:55";

    final PeripheralStub device = new PeripheralStub(ADDRESS, "Board");
    /**
     * create() runs onCreate once per test instance, before bindService binds the service.
     */
    final ServiceController<BleService> controller = Robolectric.buildService(BleService.class).create();
    final Intent intent = new Intent(RuntimeEnvironment.getApplication(), BleService.class);
    final List<String> events = new ArrayList<>();
    final List<BleGattResponse> responses = new ArrayList<>();
    /**
     * Gets one entry per recorded callback, but connect() clears only events, so afterwards
     * devices also holds the connection states' devices.
     */
    final List<BluetoothDevice> devices = new ArrayList<>();
    /** Runs after each response is recorded, as an app's observer would act on it. */
    Consumer<BleGattResponse> afterResponse = event -> { };
    BleService service;

    /**
     * Every callback goes through record, so events and devices grow together.
     */
    final BleServiceObserver observer = new BleServiceObserver() {
        @Override
        public void onGattResponse(BluetoothDevice device, BleGattResponse event) {
            record(device, "response " + event.type());
            responses.add(event);
            afterResponse.accept(event);
        }

        @Override
        public void onCommandError(BluetoothDevice device, BleCommand command, CommandStatus status) {
            record(device, "command error " + status);
        }

        @Override
        public void onGattError(BluetoothDevice device, BleGattResponse response, int status) {
            record(device, "gatt error " + response.type() + " " + status);
        }

        @Override
        public void onConnectionError(BluetoothDevice device, ConnectionErrorState error) {
            record(device, "connection error " + error);
        }

        @Override
        public void onConnectionStateChanged(BluetoothDevice device, ConnectionState state) {
            record(device, "state " + state);
        }

        @Override
        public void onBondingStateChanged(BluetoothDevice device, BondingState state) {
            record(device, "bonding " + state);
        }
    };

    @Before
    public void bindService() {
        // Binds through onBind, initializes with the application context, and registers the
        // observer last. Recording therefore starts empty.
        service = ((BleService.LocalBinder) controller.get().onBind(intent)).getService();
        assertTrue(service.initialize(RuntimeEnvironment.getApplication()));
        service.registerObserver(observer);
    }

    /** Connects to the stand-in and waits until its services are discovered. */
    void connect() {
        // 10000 is the timeout in ms. The 500 ms idle covers the answer and the discovery, and
        // clearing events leaves each test only its own.
        assertTrue(service.connect(ADDRESS, 10000));
        idle(500);
        events.clear();
    }

    BluetoothGattCharacteristic characteristic(UUID serviceId, UUID characteristicId) {
        return service.getSupportedGattService(serviceId).getCharacteristic(characteristicId);
    }

    /**
     * Advances the paused main looper by ms and runs every task due by then.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void record(BluetoothDevice device, String event) {
        devices.add(device);
        events.add(event);
    }
}
