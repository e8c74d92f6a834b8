/*
 * Unchecked library exception, created either empty or wrapping a cause.
 */
package ch.sysatec.ble.lib.exceptions;

public class BleException extends RuntimeException {
    public BleException() {
    }

    public BleException(Throwable t) {
        super(t);
    }
}
