package ch.sysatec.ble.lib.events.commands;

/**
 * Possible status enumeration of a BLE command
 */
public enum CommandStatus
{
	/**
	 * Key 0
	 */
	Valid,

	/**
	 * Key 1
	 */
	NoReadPermission,

	/**
	 * Key 2
	 */
	NoWritePermission,

	/**
	 * Key 3
	 */
	EmptyParameter,

	/**
	 * Key 4
	 */
	WriteTypeNotSupported,

	/**
	 * Key 5
	 */
	NoCccdFound,

	/**
	 * Key 6
	 */
	NoIndicationPermission,

	/**
	 * Key 7
	 */
	NoNotificationPermission,

	/**
	 * Key 8
	 */
	InternalError,
}
