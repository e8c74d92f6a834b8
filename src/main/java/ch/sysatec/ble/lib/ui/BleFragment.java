package ch.sysatec.ble.lib.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import ch.sysatec.ble.lib.core.BleService;
import ch.sysatec.ble.lib.core.BleServiceObserver;
import ch.sysatec.ble.lib.events.commands.BleCommand;
import ch.sysatec.ble.lib.events.commands.CommandStatus;
import ch.sysatec.ble.lib.events.responses.BleGattResponse;
import ch.sysatec.ble.lib.scanner.DiscoveredEntity;

/**
 * Base class for the fragments of the application.
 *
 * The goal of this class is to simplify the lifecycle of the application.
 */
@Deprecated
public class BleFragment extends Fragment implements BleServiceObserver {

    /**
     * Key shared by newInstance and onCreate; the entity is stored and read back under this same
     * key.
     */
    public static final String KEY_ENTITY = "lib_key_entity";

    /** Server interface to access the connection state and initiate commands. */
    protected BleService mBleService;

    /** Information of the connected device. */
    protected DiscoveredEntity mEntity;


    /**
     * Helper method to initialize the arguments of the fragment and to create a new instance.
     */
    public static <T extends BleFragment> T newInstance(DiscoveredEntity entity, Class<T> type) {
        // Needs a public no-argument constructor on the subclass. Any failure returns null instead
        // of throwing, so callers must check the result.
        try {
            T fragment = type.newInstance();

            Bundle args = new Bundle();
            // A null entity is accepted here, but onCreate then rejects it.
            args.putSerializable(KEY_ENTITY, entity);
            fragment.setArguments(args);

            return fragment;
        }
        catch (Exception e) {
            return null;
        }
    }


    // Lifecycle


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mBleService = obtainBleService();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance survives configuration changes, so mEntity is kept. onAttach still fetches
        // the service again from the new activity.
        setRetainInstance(true);

        // Fails fast when the fragment was built without newInstance or without an entity.
        if (getArguments() == null || getArguments().get(KEY_ENTITY) == null) {
            // This behavior is enforced
            throw new IllegalArgumentException("Fragment '" + this.getClass().getName() + "' has " +
                    "invalid fragment arguments.");
        }

        mEntity = (DiscoveredEntity) getArguments().getSerializable(KEY_ENTITY);

    }


    @Override
    public void onResume() {
        super.onResume();

        // Initialize the fragment with the current connection state of the device
        // The device might be disconnected if the application shutdown and still restarting
        if (mBleService != null) {
            // Security net: Register if not done yet
            mBleService.registerObserver(this);

            // Replays the current state so subclasses can set up their views even if no event
            // arrived while paused.
            onConnectionStateChanged(mBleService.getConnectedDevice(), mBleService.connectionState());
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so callbacks arrive only between onResume and
        // onPause.
        if (mBleService != null) mBleService.unregisterObserver(this);
    }


    /**
     * Helper method to get access to the BleService thanks to the interface implemented by the
     * activity.
     *
     * @return {@link BleService} instance can be null if the activity implement the interface but
     * not for the service offered by the library.
     * @throws ClassCastException if {@link BleServiceInterface} has not been implemented by the
     * activity.
     */
    private BleService obtainBleService() throws ClassCastException {
        try {
            // Restore the service from the hosting Activity.
            return ((BleServiceInterface) getActivity()).getBleService();
        }
        catch (ClassCastException cce) {
            // Rethrown with a clearer message. The original exception is not kept as its cause.
            throw new ClassCastException("Activity must implement the 'BleServiceInterface'.");
        }
    }


    // Observer


    @Override
    public void onBondingStateChanged(@NonNull BluetoothDevice device,
                                      @NonNull BondingState state) {

    }


    /**
     * Empty default handlers. Subclasses override only the events they need.
     */
    @Override
    public void onConnectionStateChanged(BluetoothDevice device,
                                         @NonNull ConnectionState state) {

    }
    @Override
    public void onConnectionError(@NonNull BluetoothDevice device,
                                  @NonNull ConnectionErrorState error) {

    }


    @Override
    public void onCommandError(@NonNull BluetoothDevice device,
                               @NonNull BleCommand command,
                               @NonNull CommandStatus error) {

    }


    @Override
    public void onGattError(@NonNull BluetoothDevice device, @NonNull BleGattResponse response,
                            int status) {

    }


    /**
     * Fetches the service again if it is still unset when a response arrives.
     */
    @Override
    public void onGattResponse(@NonNull BluetoothDevice device, @NonNull BleGattResponse response) {

        // Security check, normally this should never be executed
        if (mBleService == null) mBleService = obtainBleService();

    }
}
