/*
 * Contract for controlling a scan: start with no time limit or for a timeout in milliseconds,
 * optionally filtered by service UUIDs, stop it, and ask whether one is running. In BleScanner
 * both start methods return false when the scan could not begin.
 */
package ch.sysatec.ble.lib.scanner;

import android.Manifest;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;

import java.util.UUID;

public interface Scanner {

    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    boolean startScanning(@Nullable UUID... filterServices);

    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    boolean startScanningFor(int timeoutMs,
                                    @Nullable UUID... filterServices);

    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    void stopScanning();

    boolean isScanning();
}
