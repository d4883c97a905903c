/*
 * Stand-in for the UHF RFID reader device behind the USB port; not the real reader. It plays the
 * device for the tests and the example under Robolectric, through StandInUsbConnection.
 */
package com.rscja.standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.rscja.team.qcom.deviceapi.frame.FrameReader;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The reader: takes whole frames out of the host's zero-padded packets and answers each command
 * frame with a frame of the same command that echoes its data; on 0x30 it sends one tag frame for
 * each tag in its field every 30 ms until 0x32. A frame it cannot read gets no answer.
 */
public class StandInReader {
    public static final int CMD_START_INVENTORY = 0x30;
    public static final int CMD_TAG = 0x31;
    public static final int CMD_STOP_INVENTORY = 0x32;
    private static final int SET_LINE_CTL = 0x03;
    private static final int SET_BAUDRATE = 0x1E;

    private static volatile StandInReader current;

    private final UsbDevice device;
    private final FrameReader frames = new FrameReader();
    private final LinkedBlockingQueue<Byte> fromHost = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Byte> toHost = new LinkedBlockingQueue<>();
    private final List<byte[]> packets = new ArrayList<>();
    private final Map<String, Integer> field = new LinkedHashMap<>();
    private volatile int baudRate = -1;
    private volatile int lineControl = -1;
    private Thread inventory;

    private StandInReader(UsbDevice device) {
        this.device = device;
    }

    /**
     * Builds the reader's UsbDevice (interface 0, bulk IN 0x81 and OUT 0x01 of 64 bytes), adds it
     * to Robolectric's UsbManager with or without permission, and makes it the reader that
     * StandInUsbConnection talks to.
     */
    public static StandInReader plugIn(boolean withPermission) {
        UsbDevice device = usbDevice("/dev/bus/usb/001/002");
        if (current != null) {
            current.stopInventory();
        }
        current = new StandInReader(device);
        setPermission(device, withPermission);
        return current;
    }

    /** A UsbDevice with the reader's interface and endpoints under the given device name. */
    public static UsbDevice usbDevice(String name) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", 0xFF, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder(name, 0x10C4, 0xEA60, 0, 0, 0,
                "stand-in", "UHF reader", "1.0", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** Adds the device again, with or without permission, as Android does when the user answers. */
    public static void setPermission(UsbDevice device, boolean granted) {
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, granted);
    }

    static StandInReader current() {
        return current;
    }

    public UsbDevice getDevice() {
        return device;
    }

    /** Puts a tag in the reader's field; rssi in tenths of dBm. */
    public synchronized void putTag(String epcHex, int rssi) {
        field.put(epcHex, rssi);
    }

    /** The packets the host wrote to the OUT endpoint, as written. */
    public synchronized List<byte[]> getPackets() {
        return new ArrayList<>(packets);
    }

    /** The baud rate the host set on the bridge, -1 until set. */
    public int getBaudRate() {
        return baudRate;
    }

    /** The line control the host set on the bridge, -1 until set. */
    public int getLineControl() {
        return lineControl;
    }

    /** Sends raw bytes to the host's IN endpoint. */
    public void sendToHost(byte[] bytes) {
        for (byte b : bytes) {
            toHost.offer(b);
        }
    }

    /** A frame: A5 5A | length | command | data | XOR of length, command and data | 0D 0A. */
    public static byte[] frame(int cmd, byte[] data) {
        int length = data.length + 8;
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xA5;
        frame[1] = 0x5A;
        frame[2] = (byte) (length >> 8);
        frame[3] = (byte) length;
        frame[4] = (byte) cmd;
        System.arraycopy(data, 0, frame, 5, data.length);
        for (int i = 2; i < length - 3; i++) {
            frame[length - 3] ^= frame[i];
        }
        frame[length - 2] = 0x0D;
        frame[length - 1] = 0x0A;
        return frame;
    }

    /** A tag frame: PC (EPC length in words in bits 15 to 11) | EPC | RSSI. */
    public static byte[] tagFrame(String epcHex, int rssi) {
        int epcLength = epcHex.length() / 2;
        byte[] data = new byte[epcLength + 4];
        data[0] = (byte) ((epcLength / 2) << 3);
        for (int i = 0; i < epcLength; i++) {
            data[2 + i] = (byte) Integer.parseInt(epcHex.substring(2 * i, 2 * i + 2), 16);
        }
        data[epcLength + 2] = (byte) (rssi >> 8);
        data[epcLength + 3] = (byte) rssi;
        return frame(CMD_TAG, data);
    }

    synchronized void receive(byte[] packet) {
        packets.add(packet);
        for (byte b : packet) {
            fromHost.offer(b);
        }
        byte[] frame;
        while ((frame = frames.readFrame(fromHost, 0, false)) != null) {
            int cmd = frame[4] & 0xFF;
            if (cmd == CMD_START_INVENTORY) {
                startInventory();
            } else if (cmd == CMD_STOP_INVENTORY) {
                stopInventory();
            }
            sendToHost(frame(cmd, Arrays.copyOfRange(frame, 5, frame.length - 3)));
        }
    }

    /** Like a native USB transfer, waits out its timeout even when the thread is interrupted. */
    int transmit(byte[] buffer, int length, int timeoutMs) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        boolean interrupted = false;
        Byte first = null;
        while (first == null && System.nanoTime() < deadline) {
            try {
                first = toHost.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (first == null) {
            return -1;
        }
        buffer[0] = first;
        int n = 1;
        Byte b;
        while (n < length && (b = toHost.poll()) != null) {
            buffer[n++] = b;
        }
        return n;
    }

    void control(int request, int value, byte[] buffer) {
        if (request == SET_BAUDRATE) {
            baudRate = (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24;
        } else if (request == SET_LINE_CTL) {
            lineControl = value;
        }
    }

    private synchronized void startInventory() {
        if (inventory != null) {
            return;
        }
        inventory = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    List<byte[]> tagFrames = new ArrayList<>();
                    synchronized (this) {
                        field.forEach((epc, rssi) -> tagFrames.add(tagFrame(epc, rssi)));
                    }
                    tagFrames.forEach(this::sendToHost);
                    Thread.sleep(30);
                }
            } catch (InterruptedException e) {
                // stopped
            }
        });
        inventory.setDaemon(true);
        inventory.start();
    }

    private synchronized void stopInventory() {
        if (inventory != null) {
            inventory.interrupt();
            inventory = null;
        }
    }
}
