package ch.sysatec.ble.lib.exceptions;

/**
 * Tells why a scan could not be started: 0 the adapter refused to start it, 1 Bluetooth is
 * disabled, 2 Bluetooth is not available.
 */
public class BleScanException extends BleException {
    private final int reason;

    public BleScanException(int reason) {
        this.reason = reason;
    }

    public int reason() {
        return reason;
    }
}
