package ch.sysatec.ble.lib.events.commands;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;

import ch.sysatec.ble.lib.utils.CharacteristicHelper;
import ch.sysatec.ble.lib.utils.Logger;

/**
 * Command for writing a value to a specified GATT characteristic and
 * depending on the writing type (write or write without response)
 */
public final class WriteCharValue extends BleCommand<BluetoothGattCharacteristic>
{
	/**
	 * Value to be sent to the BLE device
	 */
	@NonNull
	private final byte[] value;

	/**
	 * Type of characteristic write operation (write, write without response)
	 */
	private final int writeType;

	/**
	 * Constructs a command which contains a characteristic value write request
	 * @param characteristic : The characteristic on which the write request should take place
	 * @param charValue      : The byte array to be sent to the BLE device
	 * @param writeType      : The type of write operation (1 = no response, 2 = default)
	 */
	public WriteCharValue(@NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] charValue, int writeType)
	{
		super(characteristic);
		this.value = charValue;
		this.writeType = writeType;
	}

	@RequiresPermission(Manifest.permission.BLUETOOTH)
	@Override
	final CommandStatus execute(@NonNull final BluetoothGatt gatt)
	{
		Logger.dbg("Write to char UUID=%s, write type=%d", this.mExtra.getUuid(), this.writeType);
		// The value and write type are set on the characteristic object itself just before the
		// write, so they remain on it after execute.
		this.mExtra.setValue(this.value);
		this.mExtra.setWriteType(this.writeType);
		return(gatt.writeCharacteristic(this.mExtra) ? CommandStatus.Valid : CommandStatus.InternalError);
	}

	@Override
	public final CommandStatus checkArgs()
	{
		// This replaces the parent check. It requires both a characteristic and a non-empty value;
		// a null or zero-length value gives EmptyParameter.
		if (this.hasExtra() && (value != null && value.length != 0))
		{
			int expectedCharProperty;
			// Each supported write type needs its matching property, e.g. WRITE_TYPE_NO_RESPONSE
			// requires PROPERTY_WRITE_NO_RESPONSE.
			switch (this.writeType)
			{
			case BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT:
				expectedCharProperty = BluetoothGattCharacteristic.PROPERTY_WRITE;
				break;
			case BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE:
				expectedCharProperty = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
				break;

			// Signed writes and any unknown type are rejected before the property test.
			default:
			case BluetoothGattCharacteristic.WRITE_TYPE_SIGNED:
				return(CommandStatus.WriteTypeNotSupported);
			}

			if (!CharacteristicHelper.checkProperty(this.mExtra, expectedCharProperty))
			{
				return(CommandStatus.NoWritePermission);
			}

			return(CommandStatus.Valid);
		}

		return(CommandStatus.EmptyParameter);
	}
}
