/*
 * Event carrying a remote signal strength reading; the int is boxed into the payload and unboxed
 * again by remoteRssi().
 */
package ch.sysatec.ble.lib.events.responses;

public final class RemoteRssiRead extends BleGattResponse<Integer> {

    public RemoteRssiRead(int rssi) {
        super(ResponseType.REMOTE_RSSI_READ, rssi);
    }

    public final int remoteRssi() {
        return mExtra;
    }
}
