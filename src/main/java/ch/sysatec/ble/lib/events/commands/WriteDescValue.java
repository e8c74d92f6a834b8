package ch.sysatec.ble.lib.events.commands;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;

import ch.sysatec.ble.lib.utils.Logger;

/**
 * Command for writing a value to a specified GATT descriptor
 */
public final class WriteDescValue extends BleCommand<BluetoothGattDescriptor>
{
	/**
	 * Value to be sent to the BLE device
	 */
	@NonNull
	private final byte[] value;

	/**
	 * Constructs a command which contains a descriptor value write request
	 * @param descriptor : The descriptor on which the write request should take place
	 * @param descValue  : The byte array to be sent to the BLE device
	 */
	public WriteDescValue(@NonNull BluetoothGattDescriptor descriptor, @NonNull byte[] descValue)
	{
		super(descriptor);
		this.value = descValue;
	}

	@RequiresPermission(Manifest.permission.BLUETOOTH)
	@Override
	final CommandStatus execute(@NonNull final BluetoothGatt gatt)
	{
		Logger.dbg("Write value to desc UUID=%s", this.mExtra.getUuid());

		// The value is stored on the descriptor object just before the request. Valid only means
		// the write was started.
		this.mExtra.setValue(this.value);
		return(gatt.writeDescriptor(this.mExtra) ? CommandStatus.Valid : CommandStatus.InternalError);
	}

	@Override
	public final CommandStatus checkArgs()
	{
		// This replaces the parent check. Both a descriptor and a non-empty value are required,
		// and no descriptor property is tested.
		if (this.hasExtra() && (value != null && value.length > 0))
		{
			return(CommandStatus.Valid);
		}

		return(CommandStatus.EmptyParameter);
	}
}
