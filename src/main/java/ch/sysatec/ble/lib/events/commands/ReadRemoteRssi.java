package ch.sysatec.ble.lib.events.commands;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;

import ch.sysatec.ble.lib.utils.Logger;

/**
 * Ask to the remote BLE device to send its RSSI value.
 * This is done asynchronously, the value will be received by a new
 * on RSSI read event when read operation was successful
 */
public final class ReadRemoteRssi extends BleCommand<Void>
{
	/**
	 * Constructs a command to ask a remote RSSI read operation
	 */
	public ReadRemoteRssi()
	{
		// This command never carries an extra, so hasExtra() is always false.
		super(null);
	}

	@RequiresPermission(Manifest.permission.BLUETOOTH)
	@Override
	final CommandStatus execute(@NonNull final BluetoothGatt gatt)
	{
		Logger.dbg("Read remote RSSI");
		return(gatt.readRemoteRssi() ? CommandStatus.Valid : CommandStatus.InternalError);
	}

	@Override
	protected final CommandStatus checkArgs()
	{
		// This replaces the parent check, which would reject every instance with EmptyParameter
		// since there is never an extra.
		return(CommandStatus.Valid);
	}
}
