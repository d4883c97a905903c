/*
 * Told a port's new connection status and the device it concerns.
 */
package com.rscja.deviceapi.interfaces;

/**
 * 连接状态回调
 */
public interface ConnectionStatusCallback {
    void getStatus(ConnectionStatus status, Object device);
}
