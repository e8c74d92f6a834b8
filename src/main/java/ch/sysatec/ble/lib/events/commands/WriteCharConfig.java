package ch.sysatec.ble.lib.events.commands;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;

import ch.sysatec.ble.lib.utils.CharacteristicHelper;
import ch.sysatec.ble.lib.utils.GattAttributes;
import ch.sysatec.ble.lib.utils.Logger;

/**
 * Command for activating characteristic notification or indication on client
 * side. This is done locally and also remotely by writing on the CCCD
 */
public final class WriteCharConfig extends BleCommand<BluetoothGattCharacteristic>
{
	/**
	 * Char config command parameter enumeration that could be ENABLE or
	 * DISABLE for notification or indications
	 */
	public enum ConfigParam
	{
		/**
		 * A key set to ENABLE_NOTIFICATIONS
		 */
		ENABLE_NOTIFICATIONS,

		/**
		 * A key set to DISABLE_NOTIFICATIONS
		 */
		DISABLE_NOTIFICATIONS,

		/**
		 * A key set to ENABLE_INDICATIONS
		 */
		ENABLE_INDICATIONS,

		/**
		 * A key set to DISABLE_INDICATIONS
		 */
		DISABLE_INDICATIONS

	}

	/**
	 * The CCCD to modify locally and remotely on the BLE device
	 */
	private final @Nullable BluetoothGattDescriptor cccd;

	/**
	 * Parameter passed to the command, such as ENABLE or DISABLE notification or indication
	 */
	private final ConfigParam param;

	/**
	 * Constructs a char config command for the specified characteristic and parameter
	 * @param charWithCccd : The characteristic on which the notification or indication will be modified
	 * @param param        : The parameter for the command (enable indication, disable notification, etc.)
	 */
	public WriteCharConfig(@Nullable BluetoothGattCharacteristic charWithCccd, @NonNull ConfigParam param)
	{
		super(charWithCccd);
		this.param = param;
		// A null characteristic is accepted here and gives a null CCCD. The CCCD is looked up once
		// at construction, and execute uses this saved reference.
		if (charWithCccd != null)
		{
			// Save the CCCD for later use when executing
			this.cccd = charWithCccd.getDescriptor(GattAttributes.CLIENT_CHAR_CONFIG_DESC);
		}
		else
		{
			this.cccd = null;
		}
	}

	/**
	 * Static method that creates a command for enabling the characteristic notification
	 * @param characteristic : The char with which the notification will be modified
	 * @return the constructed command
	 */
	public static WriteCharConfig enableNotification(BluetoothGattCharacteristic characteristic)
	{
		return(new WriteCharConfig(characteristic, ConfigParam.ENABLE_NOTIFICATIONS));
	}

	/**
	 * Static method that creates a command for disabling the characteristic notification
	 * @param characteristic : The char with which the notification will be modified
	 * @return the constructed command
	 */
	public static WriteCharConfig disableNotification(BluetoothGattCharacteristic characteristic)
	{
		return(new WriteCharConfig(characteristic, ConfigParam.DISABLE_NOTIFICATIONS));
	}

	/**
	 * Static method that creates a command for enabling or disabling the char notification
	 * depending on the parameter
	 * @param characteristic     : The char with which the notification will be modified
	 * @param enableNotification : If true, then notifications are enabled, else they are disabled
	 * @return the constructed command
	 */
	public static WriteCharConfig setNotification(BluetoothGattCharacteristic characteristic, boolean enableNotification)
	{
		return(enableNotification ? enableNotification(characteristic) : disableNotification(characteristic));
	}

	/**
	 * Static method that creates a command for enabling the characteristic indication
	 * @param characteristic : The char with which the indication will be modified
	 * @return the constructed command
	 */
	public static WriteCharConfig enableIndication(BluetoothGattCharacteristic characteristic)
	{
		return(new WriteCharConfig(characteristic, ConfigParam.ENABLE_INDICATIONS));
	}

	/**
	 * Static method that creates a command for disabling the characteristic indication
	 * @param characteristic : The char with which the indication will be modified
	 * @return the constructed command
	 */
	public static WriteCharConfig disableIndication(BluetoothGattCharacteristic characteristic)
	{
		return(new WriteCharConfig(characteristic, ConfigParam.DISABLE_INDICATIONS));
	}

	/**
	 * Static method that creates a command for enabling or disabling the char indication
	 * depending on the parameter
	 * @param characteristic   : The char with which the indication will be modified
	 * @param enableIndication : If true, then indications are enabled, else they are disabled
	 * @return the constructed command
	 */
	public static WriteCharConfig setIndication(BluetoothGattCharacteristic characteristic, boolean enableIndication)
	{
		return(enableIndication ? enableIndication(characteristic) : disableIndication(characteristic));
	}

	//--------------------------------------------------------------------------
	// Overrides
	//--------------------------------------------------------------------------

	@RequiresPermission(Manifest.permission.BLUETOOTH)
	@Override
	final CommandStatus execute(@NonNull final BluetoothGatt gatt)
	{
		// This is checked again here so execute never uses a null CCCD, even when it is reached
		// without checkArgs.
		if (this.cccd == null)
		{
			return(CommandStatus.NoCccdFound);
		}

		// Depending on the paramater, write the CCCD with the appropriate value
		boolean activateIfEnabled = false;
		final byte[] activation;
		// The enable cases set the local flag to true and each picks its own CCCD value. Both
		// disable cases share one value and leave the local flag false.
		switch (param)
		{
		case ENABLE_NOTIFICATIONS:
			activateIfEnabled = true;
			activation = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
			break;

		case ENABLE_INDICATIONS:
			activateIfEnabled = true;
			activation = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
			break;

		case DISABLE_NOTIFICATIONS:
		case DISABLE_INDICATIONS:
		// The default branch joins the disable cases, so any value not listed above disables.
		default:
			activation = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
			break;
		}

		// Enable local notifications and writes the CCCD
		final boolean localSuccess = gatt.setCharacteristicNotification(this.mExtra, activateIfEnabled);
		// setValue only fills the local descriptor object; nothing reaches the device until
		// writeDescriptor below.
		final boolean remoteSuccess = this.cccd.setValue(activation);

		// Both steps have already run. If either one failed, the descriptor is not written and
		// NoCccdFound is returned.
		if (!(localSuccess & remoteSuccess))
		{
			Logger.err("Unable to set notif/ind for char UUID=%s", this.mExtra);
			return(CommandStatus.NoCccdFound);
		}
		else if (gatt.writeDescriptor(cccd))
		{
			// Valid only means the descriptor write was started; the device confirms it later
			// through a callback.
			return(CommandStatus.Valid);
		}
		else
		{
			return(CommandStatus.InternalError);
		}
	}

	@Override
	public final CommandStatus checkArgs()
	{
		// The parent check rejects a null characteristic first, so the CCCD test below only fails
		// for a characteristic that lacks the descriptor.
		final CommandStatus parent = super.checkArgs();
		if(parent != CommandStatus.Valid)
		{
			return(parent);
		}

		if (this.cccd == null)
		{
			// Notifications and indications are not handled on GATT server side
			Logger.err("No CCCD found for char UUID=%s", this.mExtra);
			return(CommandStatus.NoCccdFound);
		}

		// Disable requests need the same property as the matching enable, so a characteristic
		// without the notify property gets NoNotificationPermission even for a disable.
		if ((param == ConfigParam.ENABLE_NOTIFICATIONS) || (param == ConfigParam.DISABLE_NOTIFICATIONS))
		{
			if (!CharacteristicHelper.checkProperty(this.mExtra, BluetoothGattCharacteristic.PROPERTY_NOTIFY))
			{
				return(CommandStatus.NoNotificationPermission);
			}
		}
		else if ((param == ConfigParam.ENABLE_INDICATIONS) || (param == ConfigParam.DISABLE_INDICATIONS))
		{
			if (!CharacteristicHelper.checkProperty(this.mExtra, BluetoothGattCharacteristic.PROPERTY_INDICATE))
			{
				return(CommandStatus.NoIndicationPermission);
			}
		}

		return(CommandStatus.Valid);
	}
}
