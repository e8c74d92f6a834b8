/*
 * Drives each kind of command through a connected BleService and checks what the registered
 * observer is told. Each test starts from ServiceTestBase.connect(), so the board's services are
 * already discovered and the events list is empty. The GATT shadow answers inside queueCommand, so
 * results are asserted right after queueing, with no idle. The last tests cover the queue itself:
 * commands added during a response run after it in order, cleared ones never run, and a rejected
 * one is reported without stalling the rest.
 */
package ch.sysatec.ble.lib.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import ch.sysatec.ble.lib.events.commands.ReadCharValue;
import ch.sysatec.ble.lib.events.commands.ReadRemoteRssi;
import ch.sysatec.ble.lib.events.commands.WriteCharConfig;
import ch.sysatec.ble.lib.events.commands.WriteCharValue;
import ch.sysatec.ble.lib.events.commands.WriteDescValue;
import ch.sysatec.ble.lib.events.responses.CharDescWritten;
import ch.sysatec.ble.lib.events.responses.CharValueIndicated;
import ch.sysatec.ble.lib.events.responses.CharValueNotified;
import ch.sysatec.ble.lib.events.responses.CharValueRead;
import ch.sysatec.ble.lib.events.responses.CharValueWritten;
import ch.sysatec.ble.lib.events.responses.RemoteRssiRead;
import ch.sysatec.ble.lib.utils.GattAttributes;
import ch.sysatec.ble.lib.utils.HevsAttributes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleCommandsTest extends ServiceTestBase {

    /**
     * Properties come from PeripheralStub's table: battery is readable and notifies (value 87),
     * led is readable and writable with or without response, and temperature only notifies and
     * indicates, so it cannot be read.
     */
    private BluetoothGattCharacteristic battery;
    private BluetoothGattCharacteristic led;
    private BluetoothGattCharacteristic temperature;

    @Before
    public void connectToTheDevice() {
        connect();
        battery = characteristic(GattAttributes.SERV_BATT, GattAttributes.CHAR_BATT_LEVEL);
        led = characteristic(HevsAttributes.SERV_DEV_BOARD, HevsAttributes.CHAR_LED_CTRL);
        temperature = characteristic(GattAttributes.SERV_TEMP, GattAttributes.CHAR_TEMP_MEASURE);
    }

    @Test
    public void readsACharacteristic() {
        // The stored battery level, 87, is read back before queueCommand returns.
        assertTrue(service.queueCommand(new ReadCharValue(battery)));

        assertEquals(List.of("response GATT_CHAR_VALUE_READ"), events);
        assertSame(device.device(), devices.get(0));
        assertArrayEquals(new byte[]{87}, ((CharValueRead) responses.get(0)).characteristic().getValue());
    }

    @Test
    public void writesACharacteristicWithAndWithoutResponse() {
        // Both writes, with and without response, are reported as CHAR_VALUE_WRITTEN. The later
        // read returns {2}, so the second value replaced the first.
        service.queueCommand(new WriteCharValue(led, new byte[]{1}, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT));
        service.queueCommand(new WriteCharValue(led, new byte[]{2}, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE));
        assertArrayEquals(new byte[]{2}, shadowOf(device.gatt()).getLatestWrittenBytes());
        service.queueCommand(new ReadCharValue(led));

        assertEquals(List.of("response GATT_CHAR_VALUE_WRITTEN", "response GATT_CHAR_VALUE_WRITTEN",
                "response GATT_CHAR_VALUE_READ"), events);
        assertSame(led, ((CharValueWritten) responses.get(0)).characteristic());
        assertArrayEquals(new byte[]{2}, ((CharValueRead) responses.get(2)).characteristic().getValue());
    }

    @Test
    public void notificationsAndIndicationsAreConfiguredAndReceived() {
        // Each CCCD write comes back as a CharDescWritten that names the mode. push only sends
        // when the low two bits of the CCCD are set, so responses 2 and 3 are one notification and
        // one indication.
        service.queueCommand(WriteCharConfig.enableNotification(battery));
        service.queueCommand(WriteCharConfig.setIndication(temperature, true));
        device.push(GattAttributes.CHAR_BATT_LEVEL, new byte[]{86});
        device.push(GattAttributes.CHAR_TEMP_MEASURE, new byte[]{0, 0x6B, 0x01, 0x00, (byte) 0xFF});

        assertEquals(CharDescWritten.CCCDValue.NOTIFICATIONS_ENABLED, ((CharDescWritten) responses.get(0)).checkNotifIndState());
        assertEquals(CharDescWritten.CCCDValue.INDICATIONS_ENABLED, ((CharDescWritten) responses.get(1)).checkNotifIndState());
        assertArrayEquals(new byte[]{86}, ((CharValueNotified) responses.get(2)).characteristic().getValue());
        assertArrayEquals(new byte[]{0, 0x6B, 0x01, 0x00, (byte) 0xFF},
                ((CharValueIndicated) responses.get(3)).characteristic().getValue());

        // After disabling, push returns early, so the only new response is the descriptor write
        // and the value 85 is never reported.
        service.queueCommand(WriteCharConfig.setNotification(battery, false));
        device.push(GattAttributes.CHAR_BATT_LEVEL, new byte[]{85});

        assertEquals(5, responses.size());
        assertEquals(CharDescWritten.CCCDValue.NOTIF_IND_DISABLED, ((CharDescWritten) responses.get(4)).checkNotifIndState());
    }

    @Test
    public void writesADescriptor() {
        BluetoothGattDescriptor cccd = led.getService().getCharacteristic(HevsAttributes.CHAR_BTN_VALUES)
                .getDescriptor(GattAttributes.CLIENT_CHAR_CONFIG_DESC);

        // The first byte, 3, sets both the notification bit (0x01) and the indication bit (0x02).
        // This is reported as NOTIF_IND_ENABLED rather than as either single mode.
        service.queueCommand(new WriteDescValue(cccd, new byte[]{3, 0}));

        assertEquals(List.of("response GATT_CHAR_DESC_WRITTEN"), events);
        assertSame(cccd, ((CharDescWritten) responses.get(0)).descriptor());
        assertEquals(CharDescWritten.CCCDValue.NOTIF_IND_ENABLED, ((CharDescWritten) responses.get(0)).checkNotifIndState());
    }

    @Test
    public void readsTheRemoteRssi() {
        shadowOf(device.gatt()).setRssi(-63);

        service.queueCommand(new ReadRemoteRssi());

        assertEquals(-63, ((RemoteRssiRead) responses.get(0)).remoteRssi());
    }

    @Test
    public void commandsQueuedDuringOneRunAfterItInOrder() {
        List<Integer> pending = new ArrayList<>();
        // The hook runs inside the battery read's response. It compares by identity because
        // extra() carries the characteristic object.
        afterResponse = event -> {
            if (event.extra() == battery) {
                service.queueCommand(new ReadCharValue(led));
                service.queueCommand(new ReadRemoteRssi());
                pending.add(service.pendingCommands());
            }
        };

        service.queueCommand(new ReadCharValue(battery));

        // Both added commands were still waiting when counted (2). They then ran in queue order,
        // led before RSSI, and emptied the queue.
        assertEquals(List.of(2), pending);
        assertEquals(List.of("response GATT_CHAR_VALUE_READ", "response GATT_CHAR_VALUE_READ",
                "response REMOTE_RSSI_READ"), events);
        assertSame(led, responses.get(1).extra());
        assertEquals(0, service.pendingCommands());
    }

    @Test
    public void clearedCommandsAreNotSent() {
        afterResponse = event -> {
            if (event.extra() == battery) {
                // The led read is queued and then cleared inside the battery response, so it never
                // runs. The RSSI command is queued after the first queueCommand returns, so the
                // clear does not reach it.
                service.queueCommand(new ReadCharValue(led));
                service.clearPendingCommands();
            }
        };

        service.queueCommand(new ReadCharValue(battery));
        service.queueCommand(new ReadRemoteRssi());

        assertEquals(List.of("response GATT_CHAR_VALUE_READ", "response REMOTE_RSSI_READ"), events);
    }

    @Test
    public void rejectedCommandsAreToldAndTheQueueGoesOn() {
        // Each of the first five commands breaks a rule set by the stub's properties: no read
        // property, an empty value, no write property, no CCCD on led, and no indicate property on
        // battery. The final read still succeeds.
        service.queueCommand(new ReadCharValue(temperature));
        service.queueCommand(new WriteCharValue(led, new byte[0], BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT));
        service.queueCommand(new WriteCharValue(battery, new byte[]{1}, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT));
        service.queueCommand(WriteCharConfig.enableNotification(led));
        service.queueCommand(WriteCharConfig.enableIndication(battery));
        service.queueCommand(new ReadCharValue(battery));

        assertEquals(List.of("command error NoReadPermission", "command error EmptyParameter",
                "command error NoWritePermission", "command error NoCccdFound",
                "command error NoIndicationPermission", "response GATT_CHAR_VALUE_READ"), events);
        assertSame(device.device(), devices.get(0));
    }

    @Test
    public void replyWithAGattErrorIsAnError() {
        BluetoothGatt gatt = device.gatt();

        // Calls the callback directly with a failing status. It arrives as onGattError with the
        // numeric status (GATT_INSUFFICIENT_AUTHENTICATION is 5), and no response is recorded.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, battery, BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);

        assertEquals(List.of("gatt error GATT_CHAR_VALUE_READ 5"), events);
        assertTrue(responses.isEmpty());
    }

    @Test
    public void commandWithoutConnectionIsAnInternalError() {
        // Both lists are cleared so that index 0 is the command error, which carries a null
        // device.
        service.disconnect();
        events.clear();
        devices.clear();

        service.queueCommand(new ReadCharValue(battery));

        assertEquals(List.of("command error InternalError"), events);
        assertNull(devices.get(0));
    }
}
