package ch.sysatec.ble.lib.core;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.BinderThread;
import android.support.annotation.NonNull;

import ch.sysatec.ble.lib.events.commands.BleCommand;
import ch.sysatec.ble.lib.events.commands.CommandStatus;
import ch.sysatec.ble.lib.events.responses.BleGattResponse;

import java.util.Locale;

/**
 * Interface used to distribute the BLE events to the observers
 */
public interface BleServiceObserver {
    enum ConnectionErrorState {
        GATT_CONN_TIMEOUT,                //GATT connection timeout
        GATT_SERVICES_DISCOVERED_ERROR,   //GATT error when discovering services
        ;

        @Override
        public String toString() {
            // Just the name, with no code, unlike ConnectionState.
            return name();
        }
    }

    /**
     * Each constant is a single shared instance. Any state stored on it is seen by every holder of
     * that constant.
     */
    enum ConnectionState {
        GATT_CONNECTING,            // Connecting to GATT server.
        GATT_CONNECTED,             // Connected to GATT server.
        GATT_SERVICES_DISCOVERING,  // Discovering services
        GATT_SERVICES_DISCOVERED,   // Discovered services.
        GATT_DISCONNECTING,         // Disconnecting from GATT server.
        GATT_DISCONNECTED;          // Disconnected from GATT server.

        /**
         * Code which is combined to the current state
         */
        int code = 0;

        @Override
        public String toString() {
            // Prints, for example, GATT_DISCONNECTED(0) when no code was stored. Locale.US keeps
            // the digits in Western form.
            return String.format(Locale.US, "%s(%d)", this.name(), this.statusCode());
        }

        public final int statusCode() { return this.code; }
    }

    /**
     * BONDED_NONE also covers bond states BleService does not recognise.
     */
    enum BondingState {
        BONDING_REQUIRED,   //Bonding has been required
        BONDED,             //Devices is bonded
        /**
         * Sent when bonding ends or fails as well as for a device that was never bonded.
         */
        BONDED_NONE         //Devices unbonded
    }

    /**
     * Receive event a GATT response
     * @param device reference to the device
     * @param event response event
     */
    @BinderThread
    void onGattResponse(@NonNull final BluetoothDevice device, @NonNull final BleGattResponse event);

    /**
     * Command cannot be send due to an error
     * @param device reference to the device
     * @param command command in error
     * @param status error status
     */
    @BinderThread
    void onCommandError(final BluetoothDevice device, @NonNull final BleCommand command, @NonNull final CommandStatus status);

    /**
     * The response is sent by the device, but a GATT error is returned
     * @param device reference to the device
     * @param response response in error
     * @param status state returned by the command
     */
    @BinderThread
    void onGattError(final BluetoothDevice device, @NonNull final BleGattResponse response, final int status);

    /**
     * A connection error occurred (connection timeout or service discovery failure)
     * @param device reference to the device
     * @param error connection error
     */
    @BinderThread
    void onConnectionError(final BluetoothDevice device, @NonNull final ConnectionErrorState error);

    /**
     * Receive a new connection state value
     * @param device reference to the device
     * @param state connection state
     */
    @BinderThread
    void onConnectionStateChanged(BluetoothDevice device, @NonNull ConnectionState state);

    /**
     * Bonding state changed
     */
    @BinderThread
    void onBondingStateChanged(@NonNull final BluetoothDevice device, @NonNull final BondingState state);
}
