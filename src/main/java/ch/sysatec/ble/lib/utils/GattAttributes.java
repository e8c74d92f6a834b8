package ch.sysatec.ble.lib.utils;

import java.util.UUID;

/**
 * Constant class that store the standardized UUID supported or required by the library.
 */
public final class GattAttributes {

    /** Device info service */
    public static final UUID SERV_DEVICE_INF = toBaseUuid("180A");
    /** Device name char */
    public static final UUID CHAR_DEVICE_NAME = toBaseUuid("2A29");
    /** Descriptor to configure the notification of a characteristic */
    public static final UUID CLIENT_CHAR_CONFIG_DESC   = toBaseUuid("2902");

    /** Temperature service */
    public static final UUID SERV_TEMP        = toBaseUuid("1809");
    /** Temperature measurement characteristic (notify) */
    public static final UUID CHAR_TEMP_MEASURE   = toBaseUuid("2A1C");

    /** Battery service */
    public static final UUID SERV_BATT = toBaseUuid("180F");
    /** Battery level characteristic */
    public static final UUID CHAR_BATT_LEVEL = toBaseUuid("2A19");


	// Helper methods

    /**
     * Helper method to transform the 16 bit hex value of the UUID into the appropriate
     * 128 bit UUID.
     */
	private static UUID toBaseUuid(String uuid16bitHex) {
		// Fills the standard Bluetooth base UUID. For example, "2A19" gives
		// 00002a19-0000-1000-8000-00805f9b34fb. The input must be exactly four hex digits to keep
		// the first group at eight.
		return UUID.fromString("0000*-0000-1000-8000-00805f9b34fb".replace("*", uuid16bitHex));
	}

    private GattAttributes() {}

}
