package ch.sysatec.ble.lib.utils;

import java.util.UUID;

/**
 * Constant class that store the vendor-specific UUIDs.
 */
public final class HevsAttributes {

    /** Custom service */
	public static final UUID SERV_DEV_BOARD = toVendorUuid("1830");
    /** Button values properties: read, notify */
    public static final UUID CHAR_BTN_VALUES = toVendorUuid("1831");
    /** Led control property: read, write */
    public static final UUID CHAR_LED_CTRL = toVendorUuid("1832");
    /** Battery voltage properties: read, notify */
    public static final UUID CHAR_BAT_VOLTAGE = toVendorUuid("1833");


	// Helper methods

    /**
     * Helper method to transform the 16 bit hex value of the vendor UUID into the appropriate
     * 128 bit UUID.
     */
	private static UUID toVendorUuid(String uuid16bitHex) {
		// Same scheme with a vendor base. For example, "1831" gives
		// 00001831-6e6f-6953-1800-202020494548. The input must be four hex digits.
		return UUID.fromString("0000*-6E6F-6953-1800-202020494548".replace("*", uuid16bitHex));
	}

    private HevsAttributes() {}
}
