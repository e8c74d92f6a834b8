package ch.sysatec.ble.lib.events.commands;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;

import ch.sysatec.ble.lib.utils.CharacteristicHelper;
import ch.sysatec.ble.lib.utils.Logger;

/**
 * Ask to the BLE device to read a characteristic value.
 * This is done asynchronously, the value will be received by a new
 * characteristic changed event when read operation was successful.
 */
public final class ReadCharValue extends BleCommand<BluetoothGattCharacteristic>
{
	/**
	 * Constructs a command to ask a BLE GATT characteristic read operation
	 * @param characteristic : The characteristic to be read
	 */
	public ReadCharValue(@NonNull final BluetoothGattCharacteristic characteristic)
	{
		super(characteristic);
	}

	@RequiresPermission(Manifest.permission.BLUETOOTH)
	@Override
	final CommandStatus execute(@NonNull final BluetoothGatt gatt)
	{
		Logger.dbg("Read char value UUID " + this.mExtra.getUuid());
		// Valid only means the read was started. The value arrives later through a callback, and a
		// false return from the GATT maps to InternalError.
		return(gatt.readCharacteristic(this.mExtra) ? CommandStatus.Valid : CommandStatus.InternalError);
	}

	@Override
	protected final CommandStatus checkArgs()
	{
		// The parent check rejects a null characteristic before the property test below uses it.
		final CommandStatus parent = super.checkArgs();
		if (parent != CommandStatus.Valid)
		{
			return(parent);
		}

		// The characteristic must have the read property, otherwise no request is sent.
		if (!CharacteristicHelper.checkProperty(this.mExtra, BluetoothGattCharacteristic.PROPERTY_READ))
		{
			return(CommandStatus.NoReadPermission);
		}

		return(CommandStatus.Valid);
	}
}
