/*
 * Runs Bluetooth LE discovery on the adapter, optionally filtered by service UUIDs, and reports
 * each sighting, the end of a scan and any failure to one DiscoveryListener. startScanningFor
 * checks the adapter, stops any running scan, starts a new one and, for a positive timeout, posts
 * a Handler task that later calls stopScanning. The scanning flag is set from the result of
 * startLeScan and cleared by stopScanning, which notifies the listener only when a scan was
 * actually running.
 */
package ch.sysatec.ble.lib.scanner;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;

import ch.sysatec.ble.lib.exceptions.BleScanException;
import ch.sysatec.ble.lib.utils.Logger;

import java.util.UUID;

public class BleScanner implements BluetoothAdapter.LeScanCallback, Scanner {

    /**
     * Zero, or any negative timeout, posts no timer, so the scan runs until stopScanning is
     * called.
     */
    public static final int SCAN_PERIOD_INFINITE = 0;

    @NonNull
    private final BluetoothAdapter adapter;
    @NonNull
    private final DiscoveryListener listener;

    private boolean scanning;

    /**
     * Built without an explicit Looper, so it binds to the constructing thread's looper, and the
     * timeout task runs there.
     */
    private final Handler handler = new Handler();

    public BleScanner(@NonNull BluetoothAdapter adapter,
                      @NonNull DiscoveryListener listener) {
        this.adapter = adapter;
        this.listener = listener;

        this.scanning = false;
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    @Override
    public boolean startScanning(@Nullable UUID... filterServices) {
        return startScanningFor(SCAN_PERIOD_INFINITE, filterServices);
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    @Override
    public boolean startScanningFor(int timeoutMs, @Nullable UUID... filterServices) {

        boolean errfree;
        // On either check failing the listener gets the error and the method returns false without
        // touching the running scan.
        if (adapter == null) {
            Logger.err("Bluetooth not available");
            listener.onScanningError(this,
                    new BleScanException(2));
            errfree = false;
        } else if (!adapter.isEnabled()) {
            Logger.err("Bluetooth disabled");
            listener.onScanningError(this,
                    new BleScanException(1));
            errfree = false;
        } else errfree = true;

        if (!errfree) return false;

        // Stopping first cancels any pending timeout and ends an earlier scan, so a restart
        // replaces both rather than stacking them.
        stopScanning();

        scanning = (filterServices != null && filterServices.length != 0) ?
                adapter.startLeScan(filterServices, this)
                : adapter.startLeScan(this);

        if(!scanning) {
            listener.onScanningError(this,
                    new BleScanException(0));
            return false;
        }

        // For example, timeoutMs 5000 posts timeoutTask to run 5 s later; removing it first keeps
        // only one timer pending.
        if(timeoutMs > SCAN_PERIOD_INFINITE) {
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, timeoutMs);
        }

        Logger.dbg("Start scanning for %d ms", timeoutMs);
        return true;
    }

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public final void run() {
            Logger.dbg("Scanning timeout");
            stopScanning();
        }
    };

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    public void stopScanning() {

        handler.removeCallbacks(timeoutTask);

        if (scanning) {
            scanning = false;
            adapter.stopLeScan(this);
            Logger.dbg("Scanning stopped");
            listener.scanningStoppedIndication(this);
        }
    }

    /**
     * @return scanning flag
     */
    @Override
    public boolean isScanning() {
        return scanning;
    }

    /**
     * Builds a fresh entity for every advertisement, so repeated sightings of one device arrive as
     * separate objects that compare equal by address.
     */
    @Override
    public void onLeScan(BluetoothDevice remote, int rssi, byte[] scanRecord) {

        BasicDiscoveredEntity entity = new BasicDiscoveredEntity(remote.getName(), remote.getAddress(), rssi, scanRecord);
        listener.entityFoundIndication(this, entity);

    }
}
