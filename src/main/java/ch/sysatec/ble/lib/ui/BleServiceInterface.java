package ch.sysatec.ble.lib.ui;

import ch.sysatec.ble.lib.core.BleService;

/**
 * Simple interface that must be implemented by the hosting activity to share the {@link BleService}.
 */
public interface BleServiceInterface {

    /**
     * Called from BleFragment on every attach, including after activity recreation.
     */
    BleService getBleService();

}
