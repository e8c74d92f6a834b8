package ch.sysatec.ble.lib.core;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ch.sysatec.ble.lib.events.commands.BleCommand;
import ch.sysatec.ble.lib.events.commands.BleCommandProcessor;
import ch.sysatec.ble.lib.events.commands.CommandStatus;
import ch.sysatec.ble.lib.events.responses.BleGattResponse;
import ch.sysatec.ble.lib.events.responses.CharDescWritten;
import ch.sysatec.ble.lib.events.responses.CharValueIndicated;
import ch.sysatec.ble.lib.events.responses.CharValueNotified;
import ch.sysatec.ble.lib.events.responses.CharValueRead;
import ch.sysatec.ble.lib.events.responses.CharValueWritten;
import ch.sysatec.ble.lib.events.responses.RemoteRssiRead;
import ch.sysatec.ble.lib.utils.GattAttributes;
import ch.sysatec.ble.lib.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BleService extends Service {
    private final IBinder binder = new LocalBinder();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;

    private String deviceAddress;

    @NonNull
    private final Set<BleServiceObserver> observers = new HashSet<>();

    //region Command properties
    /**
     * Queue of the sent commands.
     */
    @NonNull
    private final Queue<BleCommand> commandQueue = new ConcurrentLinkedQueue<>();

    /**
     * Reference to the command processor
     */
    @NonNull
    private final BleCommandProcessor commandProcessor = new BleCommandProcessor();

    /**
     * Handler for posting delayed events
     */
    @NonNull
    private final Handler handler = new Handler();

    /**
     * Current connection state
     */
    private BleServiceObserver.ConnectionState connectionState = BleServiceObserver.ConnectionState.GATT_DISCONNECTED;
    //endregion

    //region BLE Service events
    /**
     * Bluetooth GATT events are delivered through this callback.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            /**
             * Connected to GATT server.
             */
            if (newState == BluetoothProfile.STATE_CONNECTED && connectionState == BleServiceObserver.ConnectionState.GATT_CONNECTING && status == BluetoothGatt.GATT_SUCCESS) {
                Logger.dbg(" -> Now connected to GATT server");
                // Cancel the timer first so it cannot tear down a link that is already
                // established.
                handler.removeCallbacks(connectionTimeout);

                setConnectionState(gatt.getDevice(), BleServiceObserver.ConnectionState.GATT_CONNECTED);

                // Attempts to discover services after successful connection.
                // Use a small time offset before lookup
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (BleService.this.gatt == null || BleService.this.gatt.getDevice() == null)
                            return;

                        Logger.dbg(" - service lookup timeout");
                        Logger.dbg(" - Service discovering started");
                        setConnectionState(BleService.this.gatt.getDevice(), BleServiceObserver.ConnectionState.GATT_SERVICES_DISCOVERING);
                        BleService.this.gatt.discoverServices();
                    }
                }, 500);
            }/**
             * Disconnected from GATT server.
             */
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.dbg(" -> Disconnected from GATT server, code=%d", status);
                handler.removeCallbacks(connectionTimeout);

                //reset the connection (the field is already null if close() ran first)
                gatt.close();
                BleService.this.gatt = null;
                commandProcessor.setGatt(null);
                clearPendingCommands();

                // Notify observer about the disconnect state, with the reason code
                BleServiceObserver.ConnectionState disconnectedState = BleServiceObserver.ConnectionState.GATT_DISCONNECTED;
                // The code is stored on the shared enum constant. It stays there until the next
                // disconnect overwrites it. If the state is already GATT_DISCONNECTED,
                // setConnectionState does not notify again, so observers do not see the new code.
                disconnectedState.code = status;
                setConnectionState(gatt.getDevice(), disconnectedState);
                // Reset busy here because the in-flight command's callback will never arrive after
                // a disconnect. Otherwise the next connection's commands would stay queued
                // forever.
                synchronized (BleService.this) {
                    busy = false;
                }
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            /**
             * Discovered GATT services
             */
            if (status == BluetoothGatt.GATT_SUCCESS && connectionState == BleServiceObserver.ConnectionState.GATT_SERVICES_DISCOVERING) {
                setConnectionState(gatt.getDevice(), BleServiceObserver.ConnectionState.GATT_SERVICES_DISCOVERED);
            }/**
             * Failure when discovering GATT services
             */
            else {
                Logger.wrn("Error when discovering services");
                Logger.wrn("Connection error: " + BleServiceObserver.ConnectionErrorState.GATT_SERVICES_DISCOVERED_ERROR.name());
                for (BleServiceObserver observer : observers) {
                    observer.onConnectionError(gatt.getDevice(), BleServiceObserver.ConnectionErrorState.GATT_SERVICES_DISCOVERED_ERROR);
                }
                disconnect();
            }
        }

        @Override
        public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
                Logger.err("onCharacteristicRead - GATT_INSUFFICIENT_AUTHENTICATION");

            // Every reply, error status included, frees the command slot so the queue keeps
            // moving.
            dispatchGattResponse(gatt.getDevice(), new CharValueRead(characteristic), status);
            onCommandFinished();
        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
                Logger.err("onCharacteristicWrite - GATT_INSUFFICIENT_AUTHENTICATION");

            dispatchGattResponse(gatt.getDevice(), new CharValueWritten(characteristic), status);
            onCommandFinished();
        }

        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
                Logger.err("onDescriptorWrite - GATT_INSUFFICIENT_AUTHENTICATION");

            dispatchGattResponse(gatt.getDevice(), new CharDescWritten(descriptor), status);
            onCommandFinished();
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notification and indication are told apart by the first byte of the client
            // configuration descriptor value held on the descriptor object: 0x01 notify, 0x02
            // indicate. The event is dropped if that value is missing or not exactly 2 bytes.
            // There is no onCommandFinished here because changes are not replies to queued
            // commands.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattAttributes.CLIENT_CHAR_CONFIG_DESC);
            if (descriptor == null || descriptor.getValue() == null || descriptor.getValue().length != 2)
                return;

            if (descriptor.getValue()[0] == 0x01)
                dispatchGattResponse(gatt.getDevice(), new CharValueNotified(characteristic), BluetoothGatt.GATT_SUCCESS);
            else if (descriptor.getValue()[0] == 0x02)
                dispatchGattResponse(gatt.getDevice(), new CharValueIndicated(characteristic), BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            dispatchGattResponse(gatt.getDevice(), new RemoteRssiRead(rssi), status);
            onCommandFinished();
        }
    };

    /**
     * Receives the bond state changes of the connected device.
     */
    private BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

            // Ignore bond events when not connected or when they concern another device.
            if (gatt == null || !device.getAddress().equals(gatt.getDevice().getAddress()))
                return;

            Logger.dbg(String.format("Bond state changed for device '%s', state=%s, new=%s", device.getName(), prevState, state));

            switch (state) {
                /**
                 * Bonding required BEFORE doing ANY other operation on the device
                 * including service discovering
                 */
                case BluetoothDevice.BOND_BONDING: {
                    Logger.dbg("Bonding required for device '%s'", device.getName());
                    for (BleServiceObserver observer : observers) {
                        observer.onBondingStateChanged(device, BleServiceObserver.BondingState.BONDING_REQUIRED);
                    }
                }
                break;

                /**
                 * Bonding done
                 */
                case BluetoothDevice.BOND_BONDED: {
                    Logger.dbg("Device '%s' bonded", device.getName());
                    for (BleServiceObserver observer : observers) {
                        observer.onBondingStateChanged(device, BleServiceObserver.BondingState.BONDED);
                    }
                }
                break;

                /**
                 * Not bonded
                 */
                case BluetoothDevice.BOND_NONE:
                // Unknown states, including the -1 default for a missing extra, are reported as
                // BONDED_NONE.
                default:
                    Logger.dbg("Device '%s' not bonded", device.getName());
                    for (BleServiceObserver observer : observers) {
                        observer.onBondingStateChanged(device, BleServiceObserver.BondingState.BONDED_NONE);
                    }
                break;
            }
        }
    };

    /**
     * When the timer reaches the end, the connection attempt is canceled and an
     * error is forwarded to the observers
     */
    private final Runnable connectionTimeout = new Runnable() {
        @Override
        public void run() {
            // The timer only acts while still connecting. If it fires late, after connect or
            // disconnect, it does nothing.
            if (connectionState != BleServiceObserver.ConnectionState.GATT_CONNECTING)
                return;

            Logger.wrn("Connection timeout reached. Cancel the current connection");
            Logger.wrn("Connection error: " + BleServiceObserver.ConnectionErrorState.GATT_CONN_TIMEOUT.name());

            // Observers get the error before the disconnect, so they see it while the state is
            // still GATT_CONNECTING.
            for (BleServiceObserver observer : observers) {
                observer.onConnectionError(gatt.getDevice(), BleServiceObserver.ConnectionErrorState.GATT_CONN_TIMEOUT);
            }

            // Reset the GATT connection
            disconnect();
        }
    };

    /**
     * Set the log level
     *
     * @param verbose when <code>true</code> log level is Verbose
     */
    public void setVerbose(boolean verbose) {
        Logger.setVerbose(verbose);
    }

    /**
     * Register a Bluetooth service observer.
     *
     * @param observer object to register for event
     */
    public void registerObserver(@NonNull BleServiceObserver observer) {
        Logger.dbg("Register '%s' as observer", observer.toString());
        observers.add(observer);
    }

    /**
     * Unregister a Bluetooth service observer.
     *
     * @param observer registered inside the base service
     */
    public void unregisterObserver(BleServiceObserver observer) {
        Logger.dbg("Unregister observer '%s'", observer.toString());
        observers.remove(observer);
    }

    /**
     * Clear all registered observers.
     */
    public void clearObservers() {
        Logger.dbg("Clear all observers");
        observers.clear();
    }

    /**
     * Returns the current connection state.
     *
     * @return The current connection state.
     */
    public BleServiceObserver.ConnectionState connectionState() {
        return connectionState;
    }

    /**
     * @return the connected device, use {@link #connectionState()} to check the connection state
     */
    @Nullable
    public BluetoothDevice getConnectedDevice() {
        // Null when there is no connection: gatt is null after close() or a disconnect callback.
        return gatt == null ? null : gatt.getDevice();
    }

    /**
     * Binder giving clients access to this service.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly. Here close() is
        // invoked when the client unbinds from the Service.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize(@NonNull Context context) {
        //Register the receiver to get bond state events
        // On the application context, the one that close() unregisters from
        context.getApplicationContext().registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            // The manager is kept across calls. The adapter is fetched again on every call.
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger.wrn("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Logger.wrn("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @param timeout Connection timeout, in ms (at most 25000 ms).
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(@Nullable String address, int timeout) {
        if (bluetoothAdapter == null || address == null) {
            Logger.wrn("BluetoothAdapter not initialized or unspecified address. Ignore connect request!");
            return false;
        }

        Logger.dbg("Connection request to device '%s'.", address);
        final BluetoothDevice device;
        try {
            device = bluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException exception) {
            Logger.wrn(exception.getMessage());
            return false;
        }

        // A previous connection that was not closed would keep its client slot
        if (gatt != null) gatt.close();
        //copy the reference to the gatt
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        gatt = device.connectGatt(this, false, gattCallback);
        //set the gatt for the processor
        commandProcessor.setGatt(gatt);

        this.deviceAddress = address;

        Logger.dbg(" - Connecting to BluetoothGatt...");
        // Must be set before the callback arrives, since the connected branch requires
        // GATT_CONNECTING.
        setConnectionState(gatt.getDevice(), BleServiceObserver.ConnectionState.GATT_CONNECTING);

        // Out-of-range values are clamped: -1 or 30000 become 25000. 0 is kept, which ends the
        // attempt on the next handler pass unless the connect callback runs first.
        if (timeout < 0 || timeout > 25000)
            timeout = 25000;

        Logger.dbg(" - Connection timeout set to %d ms", timeout);

        //remove all pending Runnable in the queue
        handler.removeCallbacks(connectionTimeout);
        //post a new timeout message
        handler.postDelayed(connectionTimeout, timeout);

        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        if (gatt == null) {
            Logger.wrn("BluetoothAdapter not initialized. Ignore disconnect request!");
            return;
        }

        // Only waiting commands are dropped. busy stays set until the disconnect callback resets
        // it.
        clearPendingCommands();

        setConnectionState(gatt.getDevice(), BleServiceObserver.ConnectionState.GATT_DISCONNECTING);
        // gatt is closed and cleared later in the disconnect callback, not here.
        gatt.disconnect();

        this.deviceAddress = null;
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        try {
            // Throws if the receiver is not registered, for example when close runs twice.
            getApplicationContext().unregisterReceiver(bondReceiver);
        } catch (final Exception exception) { }

        if (gatt == null) return;

        gatt.close();
        gatt = null;

        //reset the cmd processor
        commandProcessor.setGatt(null);

        deviceAddress = null;
    }

    /**
     * Retrieves a list of supported GATT services on the connected Bluetooth device.
     *
     * @return A {@code List} of supported Bluetooth GATT services.
     */
    @NonNull
    public List<BluetoothGattService> getSupportedGattServices() {
        // Empty list when there is no connection, so callers never get null.
        if (gatt == null) return new ArrayList<>(0);
        return gatt.getServices();
    }

    /**
     * Returns the reference to a supported Bluetooth GATT service
     *
     * @param serviceId UUID of the service
     * @return Found service or null
     */
    @Nullable
    public BluetoothGattService getSupportedGattService(UUID serviceId) {
        if (gatt == null)
            return null;

        if (serviceId == null)
            return null;

        return gatt.getService(serviceId);
    }

    /**
     * Returns the address of the connected device
     * @return address
     */
    @Nullable
    public String getDeviceAddress() {
        return this.deviceAddress;
    }

    /**
     * Sets the preferred connection parameters for the underlying Bluetooth connections.
     *
     * @param connectionPriority Request a specific connection priority.
     *                           Must be one of {@link android.bluetooth.BluetoothGatt#CONNECTION_PRIORITY_BALANCED},
     *                           {@link android.bluetooth.BluetoothGatt#CONNECTION_PRIORITY_HIGH}
     *                           or {@link android.bluetooth.BluetoothGatt#CONNECTION_PRIORITY_LOW_POWER}.
     * @throws {@link IllegalArgumentException} If the parameters are outside of their
     *                                         specified range.
     * @return Return true if the request is sent to the Bluetooth stack.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean requestConnectionPriority(int connectionPriority) {
        // Needs a live gatt. On versions before Lollipop no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return gatt.requestConnectionPriority(connectionPriority);
        else {
            Logger.err("Unable to set the Bluetooth connection priority for this Android version !");
            return false;
        }
    }

    //endregion

    //region Command handling

    /**
     * Queue a command to process. Command is added to the queue
     * and sent as soon as no command is in progress.
     *
     * @param command New command to process
     * @return true if the command is valid, false elsewhere
     */
    public synchronized boolean queueCommand(BleCommand command) {
        if (command == null)
            return false;

        //add the new cmd to queue
        commandQueue.add(command);

        Logger.dbg("Command queued: %s", command);
        Logger.dbg(" - %02d commands to process, ready=%s", commandQueue.size(), !busy);

        if (!busy) {
            processNextCommand();
        }

        return true;
    }

    /**
     * Clear all pending queued commands
     */
    public void clearPendingCommands() {
        // Does not affect a command already in flight.
        commandQueue.clear();
        Logger.dbg("All commands have been cleared");
    }

    /**
     * @return Pending command number,
     * can be <code>0<code/> if no command is issue.
     */
    public int pendingCommands() {
        return commandQueue.size();
    }

    /**
     * Notify the listener when the last command has been executed
     */
    private synchronized void onCommandFinished() {
        Logger.dbg("Ready for the next command, len=%02d", commandQueue.size());
        // Ready to send next command -> take the next command from the queue and process it
        busy = false;
        processNextCommand();
    }

    /**
     * Process the next command in the queue
     */
    private synchronized void processNextCommand() {
        // If there is still a command being executed, then bail out
        if (busy) {
            Logger.wrn("The BLE stack is currently busy");
            return;
        }

        // Take next command, if any, else bail out
        final BleCommand command = commandQueue.poll();
        if (command == null) {
            Logger.dbg("No more command to process");
            return;
        }

        Logger.dbg("Processing next cmd %s", command);
        // Set before dispatch so that calls made while this command runs wait instead of sending
        // in parallel.
        busy = true;

        // Execute the next command in the queue
        final CommandStatus status = commandProcessor.processCommand(command);

        // A rejected command gets no GATT callback, so its slot is freed here. This recurses into
        // processNextCommand, one level per consecutive rejected command.
        if (status != CommandStatus.Valid) {
            Logger.dbg(String.format("Command error, status is '%s'", status.name()));
            for (BleServiceObserver observer : observers) {
                observer.onCommandError(getConnectedDevice(), command, status);
            }

            onCommandFinished();
        } else {
            Logger.dbg("Command in progress, wait to be completed...");
        }
    }

    /**
     * GATT command in progress state
     */
    private boolean busy = false;

    //endregion

    /**
     * Notify the new state only if the old is different
     * @param gattDevice device
     * @param newState new state
     */
    private void setConnectionState(@NonNull BluetoothDevice gattDevice, @NonNull BleServiceObserver.ConnectionState newState) {
        // Repeated states are not announced again to observers.
        if (newState == this.connectionState) return;

        this.connectionState = newState;

        //fire all observers
        for (BleServiceObserver observer : observers) {
            observer.onConnectionStateChanged(gattDevice, newState);
        }
    }

    /**
     * Forward a GATT response to the observers, as an error when the status is not success
     * @param device device
     * @param response GATT response
     * @param status GATT status code
     */
    private void dispatchGattResponse(BluetoothDevice device, BleGattResponse response, int status) {
        // A failed reply goes only to onGattError, never to onGattResponse.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Logger.wrn("Handle error response '%s', error code '%d'", response.type(), status);
            for (BleServiceObserver observer : observers) {
                observer.onGattError(device, response, status);
            }
            return;
        }

        Logger.dbg("Handle success response '%s'", response.type().name());
        for (BleServiceObserver observer : observers) {
            observer.onGattResponse(device, response);
        }
    }
}
