/*
 * Single callback for reacting when one discovered entity is chosen.
 */
package ch.sysatec.ble.lib.scanner;

public interface OnEntityClickListener {
    void onEntitySelected(DiscoveredEntity de);
}
