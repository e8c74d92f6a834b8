/*
 * Callbacks through which a Scanner reports each discovered entity, the end of a running scan and
 * a failure to start one, each naming the scanner that raised it.
 */
package ch.sysatec.ble.lib.scanner;

import android.support.annotation.NonNull;

import ch.sysatec.ble.lib.exceptions.BleScanException;

public interface DiscoveryListener {

    void entityFoundIndication(@NonNull Scanner scanner, @NonNull DiscoveredEntity entity);
    void scanningStoppedIndication(@NonNull Scanner scanner);
    void onScanningError(@NonNull Scanner scanner, @NonNull BleScanException exception);
}
