package com.rscja.team.qcom.usb;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.standin.StandInReader;
import com.rscja.standin.StandInUsbConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the port, through UsbDevicePort wrapped in UsbBufferedPort, against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsbConnection.class)
public class UsbPortTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<ConnectionStatus> statuses = new ArrayList<>();
    private StandInReader reader;
    private UsbDevicePort devicePort;
    private UsbBufferedPort port;

    @Before
    public void setUp() {
        reader = StandInReader.plugIn(true);
        devicePort = new UsbDevicePort();
        port = new UsbBufferedPort(devicePort);
        port.setConnectionStatusCallback((status, device) -> statuses.add(status));
        port.init(context);
    }

    @After
    public void tearDown() {
        port.stopInventory();
        port.closeport();
    }

    @Test
    public void openAsksForPermissionThenOpensAndConfiguresTheBridge() {
        // Replaces setUp's reader with one lacking permission, and every transfer now reaches this
        // new reader.
        reader = StandInReader.plugIn(false);
        assertEquals(2, port.openPort(reader.getDevice()));
        assertNull(port.getUsbDeviceConnection());

        StandInReader.setPermission(reader.getDevice(), true);
        assertEquals(0, port.openPort(reader.getDevice()));
        assertEquals(115200, reader.getBaudRate());
        assertEquals(0x0800, reader.getLineControl());
    }

    @Test
    public void sendSplitsIntoZeroPaddedPackets() {
        assertEquals(0, port.openPort(reader.getDevice()));
        // Bytes 1 to 150 contain no zero, so the padding in the last packet cannot be mistaken for
        // data.
        byte[] data = new byte[150];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i + 1);
        }

        assertEquals(64, port.sendData(data));

        List<byte[]> packets = reader.getPackets();
        // 150 bytes split as 64 + 64 + 22, and the third packet is filled out to 64 bytes with 42
        // zeros.
        assertEquals(3, packets.size());
        assertArrayEquals(Arrays.copyOfRange(data, 0, 64), packets.get(0));
        assertArrayEquals(Arrays.copyOfRange(data, 64, 128), packets.get(1));
        assertArrayEquals(Arrays.copyOf(Arrays.copyOfRange(data, 128, 150), 64), packets.get(2));
    }

    @Test
    public void receivedBytesReachTheDataCallback() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Set on the inner port, the callback sees the raw bytes, including 00 and FF, unchanged.
        devicePort.setDataCallback(received::writeBytes);
        assertEquals(0, port.openPort(reader.getDevice()));

        byte[] raw = {0x01, 0x02, 0x00, (byte) 0xFF, 0x05};
        reader.sendToHost(raw);
        for (int i = 0; i < 100 && received.size() < raw.length; i++) {
            Thread.sleep(10);
        }
        // Waits a little longer so that any extra bytes delivered late would break the exact
        // comparison.
        Thread.sleep(50);
        assertArrayEquals(raw, received.toByteArray());
    }

    @Test
    public void commandGetsTheReadersReply() {
        assertEquals(0, port.openPort(reader.getDevice()));
        byte[] reply = port.sendAndReceive(StandInReader.frame(0x10, new byte[]{1, 2, 3}));
        assertArrayEquals(StandInReader.frame(0x10, new byte[]{1, 2, 3}), reply);

        byte[] unreadable = StandInReader.frame(0x10, new byte[]{1, 2, 3});
        unreadable[8] ^= 0x55;
        assertNull(port.transceive(unreadable, true));
    }

    @Test
    public void inventoryPollsBothTags() throws Exception {
        reader.putTag("E2000017221101441890ABCD", -553);
        reader.putTag("300833B2DDD9014000000001", -702);
        assertEquals(0, port.openPort(reader.getDevice()));
        port.sendData(StandInReader.frame(StandInReader.CMD_START_INVENTORY, new byte[0]));
        port.startInventory();
        assertTrue(port.isInventoryRunning());
        assertNull(port.sendAndReceive(StandInReader.frame(0x10, new byte[]{1})));

        Map<String, String> tags = new HashMap<>();
        // Polls up to 100 times, 10 ms apart, and stops once both EPCs are in the map; repeated
        // reports overwrite the same entry.
        for (int i = 0; i < 100 && tags.size() < 2; i++) {
            UHFTAGInfo tag = port.pollTagInfo();
            if (tag == null) {
                Thread.sleep(10);
            } else {
                tags.put(tag.getEPC(), tag.getRssi());
            }
        }
        port.stopInventory();
        port.sendData(StandInReader.frame(StandInReader.CMD_STOP_INVENTORY, new byte[0]));

        assertFalse(port.isInventoryRunning());
        // RSSI goes in as tenths of dBm and comes back with one decimal: -553 becomes "-55.3" and
        // -702 becomes "-70.2".
        assertEquals("-55.3", tags.get("E2000017221101441890ABCD"));
        assertEquals("-70.2", tags.get("300833B2DDD9014000000001"));
    }

    @Test
    public void closeReportsDisconnected() {
        assertEquals(0, port.openPort(reader.getDevice()));
        assertSame(reader.getDevice(), port.closeport());
        assertEquals(List.of(ConnectionStatus.DISCONNECTED), statuses);
        assertEquals(ConnectionStatus.DISCONNECTED, port.getConnectionStatus());

        // Reopened while the old receiver thread still waits in its transfer.
        assertEquals(0, port.openPort(reader.getDevice()));
        // Counts every live thread in the JVM, so a ReceiverThread still alive from any earlier
        // test would also fail this.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof UsbDevicePort.ReceiverThread).count());
    }

    @Test
    public void detachClosesThePort() {
        assertEquals(0, port.openPort(reader.getDevice()));
        // Detaching another device, 001/003 instead of 001/002, must leave the port open and
        // report nothing.
        detach(StandInReader.usbDevice("/dev/bus/usb/001/003"));
        assertTrue(statuses.isEmpty());
        assertNotNull(port.getUsbDeviceConnection());

        detach(reader.getDevice());
        assertNull(port.getUsbDeviceConnection());
        assertEquals(ConnectionStatus.DISCONNECTED, port.getConnectionStatus());
    }

    private void detach(UsbDevice device) {
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        detached.putExtra(UsbManager.EXTRA_DEVICE, device);
        context.sendBroadcast(detached);
        // Robolectric queues the broadcast on the paused main looper; idling it runs the port's
        // receiver before detach returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void errorCodes() {
        // The order matters here: -10004 needs sendData before the first successful open, and
        // -10002 needs an open port.
        assertEquals(-1, port.openPort(null));
        assertEquals(-10004, port.sendData(new byte[]{1}));
        assertEquals(0, port.openPort(reader.getDevice()));
        assertEquals(-10002, port.sendData(new byte[0]));
        assertEquals(-10002, port.sendData(null));
    }
}
