package ch.sysatec.ble.lib.events.commands;

import android.bluetooth.BluetoothGatt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ch.sysatec.ble.lib.utils.Logger;

/**
 * This class can be used to process specific commands sent to the BLE device
 * Commands should respect the {@code BleCommand} abstraction.
 */
public class BleCommandProcessor
{
	/**
	 * The active bluetooth gatt connection
	 */
	@Nullable
	private BluetoothGatt gatt = null;

	/**
	 * Constructs an empty command processor without any bluetooth connection
	 */
	public BleCommandProcessor()
	{}

	/**
	 * Sets the active bluetooth GATT connection to the command processor
	 * @param gatt : The GATT connection to the BLE device
	 */
	public void setGatt(@Nullable final BluetoothGatt gatt)
	{
		this.gatt = gatt;
	}

	/**
	 * Processes the specified BLE command, before and after sending it to the
	 * bluetooth connection. Check if the current connection is available
	 * and the types of commands are supported.
	 * @param command : The command to be sent to the BLE device
	 * @return the processed status
	 */
	public <T extends BleCommand> CommandStatus processCommand(@NonNull final T command)
	{
		CommandStatus status;
		// Without a connection the command is neither checked nor sent, and the result is always
		// InternalError.
		if (this.gatt == null)
		{
			Logger.err("Invalid Bluetooth Gatt");
			status = CommandStatus.InternalError;
		}
		else
		{
			// Arguments are checked first, so execute runs only on a command whose check returned
			// Valid. Any other check status is returned unchanged.
			if ((status = command.checkArgs()) != CommandStatus.Valid)
			{
				Logger.err("Command %s not valid", command);
			}
			else
			{
				// Valid from execute only means the request was started; results arrive later
				// through GATT callbacks.
				status = command.execute(gatt);
			}
		}

		return(status);
	}
}
