package ch.sysatec.ble.lib.events.commands;

import android.bluetooth.BluetoothGatt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ch.sysatec.ble.lib.events.BleAbstractEvent;
import ch.sysatec.ble.lib.utils.Logger;

/**
 * Abstract class for all commands to be submitted to the BLE device
 */
public abstract class BleCommand<T> extends BleAbstractEvent<T>
{
	/**
	 * Protected constructor accessible by childs
	 * @param extra : Command extra object
	 */
	protected BleCommand(@Nullable T extra)
	{
		super(extra);
	}

	/**
	 * Method that must be implemented by all childs to execute the command
	 * @param gatt : Active GATT connection
	 * @return the status of the command
	 */
	abstract CommandStatus execute(@NonNull final BluetoothGatt gatt);

	/**
	 * Checks if the command and arguments are valid and can be processed
	 * @return the status of the check
	 */
	CommandStatus checkArgs()
	{
		// By default a command is valid only when it carries an extra. A command that never has
		// one, like ReadRemoteRssi, must override this or it always fails with EmptyParameter.
		CommandStatus status;
		if(!this.hasExtra())
		{
			status = CommandStatus.EmptyParameter;
			Logger.err("The command %s has no parameter, invalid", this);
		}
		else
		{
			status = CommandStatus.Valid;
		}

		return(status);
	}
}
