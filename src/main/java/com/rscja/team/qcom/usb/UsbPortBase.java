/*
 * Adds synchronous command exchange and tag inventory to the base port and leaves all of them to
 * subclasses. Only getConnectionStatus is implemented here, and it returns the status field that
 * subclasses set.
 */
package com.rscja.team.qcom.usb;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;

/**
 * USB端口基类，增加同步读写与盘点操作
 */
public abstract class UsbPortBase extends UsbBase_qcom {
    /** The last status reported by the wrapped port. */
    protected ConnectionStatus connectionStatus = null;

    @Override
    public ConnectionStatus getConnectionStatus() {
        // Null until a status has been stored.
        return connectionStatus;
    }

    public abstract int sendDataCleaned(byte[] data, boolean isClean);

    public abstract byte[] transceive(byte[] cmd, boolean isClean);

    public abstract byte[] sendAndReceive(byte[] cmd);

    public abstract UHFTAGInfo pollTagInfo();

    public abstract void startInventory();

    public abstract void stopInventory();
}
