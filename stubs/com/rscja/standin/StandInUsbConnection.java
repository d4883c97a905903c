/*
 * Stand-in for the reader device's side of the USB connection; not the real device. A Robolectric
 * shadow of UsbDeviceConnection, given with @Config(shadows = StandInUsbConnection.class):
 * Robolectric's own shadow never hands IN transfers back, so this one routes both directions to
 * StandInReader.
 */
package com.rscja.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class StandInUsbConnection {

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected void close() {
    }

    /** Records the bridge settings the host sends. */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        StandInReader.current().control(request, value, buffer);
        return length;
    }

    /** OUT hands the bytes to the reader; IN returns what the reader sent, -1 when nothing came. */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            StandInReader.current().receive(Arrays.copyOf(buffer, length));
            return length;
        }
        return StandInReader.current().transmit(buffer, length, timeout);
    }
}
