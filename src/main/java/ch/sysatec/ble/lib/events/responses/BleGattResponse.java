/*
 * Abstract base for events that report the outcome of a GATT operation. Each subclass passes a
 * fixed ResponseType and its payload to this constructor, which hands the payload to the parent
 * event and keeps the type, so a receiver can switch on type() before casting to the concrete
 * class.
 */
package ch.sysatec.ble.lib.events.responses;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ch.sysatec.ble.lib.events.BleAbstractEvent;

/**
 * @param <T> Type of extra carried by the event
 */
public abstract class BleGattResponse<T> extends BleAbstractEvent<T> {

    public enum ResponseType {

        GATT_CHAR_VALUE_INDICATED,
        GATT_CHAR_VALUE_NOTIFIED,
        GATT_CHAR_VALUE_READ,
        GATT_CHAR_VALUE_WRITTEN,
        GATT_CHAR_DESC_WRITTEN,
        REMOTE_RSSI_READ;

        @Override
        public final String toString() {
            // Prints the bare constant name, for example GATT_CHAR_VALUE_READ.
            return this.name();
        }

    }

    protected final ResponseType mWhat;

    protected BleGattResponse(@NonNull ResponseType what, @Nullable T extra) {
        super(extra);
        mWhat = what;
    }

    public final ResponseType type() {
        return mWhat;
    }
}
