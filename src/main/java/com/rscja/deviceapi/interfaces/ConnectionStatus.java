/*
 * Connection states a port reports; DISCONNECTED is the only one.
 */
package com.rscja.deviceapi.interfaces;

/**
 * 连接状态
 */
public enum ConnectionStatus {
    DISCONNECTED
}
