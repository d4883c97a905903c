package com.rscja.team.qcom.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;

/**
 * USB端口基类: the calls of a USB port and the callbacks it reports to.
 */
public abstract class UsbBase_qcom {
    /** Receives the bytes the port reads from the device. */
    protected DataCallback dataCallback = null;
    /** Receives the port's connection status, for example DISCONNECTED on close. */
    protected ConnectionStatusCallback connectionStatusCallback = null;

    public interface DataCallback {
        void getData(byte[] data);
    }

    public void setDataCallback(DataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    public void setConnectionStatusCallback(ConnectionStatusCallback connectionStatusCallback) {
        this.connectionStatusCallback = connectionStatusCallback;
    }

    public abstract void init(Context context);

    public abstract int openPort(UsbDevice usbDevice);

    public abstract UsbDevice closeport();

    public abstract int sendData(byte[] data);

    public abstract UsbDeviceConnection getUsbDeviceConnection();

    public abstract ConnectionStatus getConnectionStatus();
}
