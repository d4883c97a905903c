package com.rscja.team.qcom.usb;

import android.hardware.usb.UsbDeviceConnection;

/**
 * 设置串口参数: configures the reader's one-interface USB-serial bridge (CP210x style) with
 * vendor control requests to interface 0: enabled, 115200 baud, 8 data bits, no parity, 1 stop bit.
 */
public class UsbSerialConfigurator {
    private static final int REQUEST_TYPE_OUT = 0x41; // host to device, vendor, interface
    private static final int IFC_ENABLE = 0x00;
    private static final int SET_LINE_CTL = 0x03;
    private static final int SET_BAUDRATE = 0x1E;
    private static final int BAUD_RATE = 115200;
    private static final int LINE_8N1 = 0x0800; // 8 data bits, no parity, 1 stop bit
    private static final int TIMEOUT_MS = 500;

    private final UsbDeviceConnection connection;

    public UsbSerialConfigurator(UsbDeviceConnection connection) {
        this.connection = connection;
    }

    public void setParameters() throws Exception {
        control(IFC_ENABLE, 1, null);
        byte[] baud = {(byte) BAUD_RATE, (byte) (BAUD_RATE >> 8), (byte) (BAUD_RATE >> 16), (byte) (BAUD_RATE >> 24)};
        control(SET_BAUDRATE, 0, baud);
        control(SET_LINE_CTL, LINE_8N1, null);
    }

    private void control(int request, int value, byte[] data) throws Exception {
        int length = data == null ? 0 : data.length;
        int result = connection.controlTransfer(REQUEST_TYPE_OUT, request, value, 0, data, length, TIMEOUT_MS);
        if (result < 0) {
            throw new Exception("controlTransfer request=" + request + " failed: " + result);
        }
    }
}
