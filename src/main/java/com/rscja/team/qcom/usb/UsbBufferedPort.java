/*
 * Wraps a UsbBase_qcom port so that received bytes go into a bounded byte queue and commands can
 * be answered synchronously. The wrapped port's data callback appends each received chunk to the
 * cache. transceive and sendAndReceive send a command, then pull one frame from that cache through
 * FrameReader within 500 ms. For continuous inventory, startInventory clears the cache and starts
 * a thread that keeps pulling frames, parses them into tag records and queues them for
 * pollTagInfo. While that runs, sendAndReceive refuses to run, because both would consume the same
 * cache. Connection status events are stored and passed on to the caller's callback.
 */
package com.rscja.team.qcom.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.SystemClock;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.team.qcom.deviceapi.UHFProtocolParser;
import com.rscja.team.qcom.deviceapi.frame.FrameReader;
import com.rscja.team.qcom.log.LogUtility;
import com.rscja.utility.StringUtility;

import java.util.AbstractQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * USB串口，读/写/查缓存处理类
 * <p>
 * 这是对现有 <code>{@link UsbBase_qcom}</code> 类的包装:
 * <ol>
 * <li>提供同步读写操作</li>
 * <li>接收的数据放入缓存，读取数据时从缓存读取</li>
 * <li>提供 盘点标签/获取标签数据 功能</li>
 * </ol>
 * </p>
 */
public class UsbBufferedPort extends UsbPortBase {

    private UsbBase_qcom usbBase = null;
    /**
     * Time, in milliseconds, that transceive waits for a reply frame.
     */
    private final int timeoutMs = 500;

    private FrameReader reader = new FrameReader();

    /**
     * Holds received bytes until FrameReader assembles them into frames; capacity is 10 * 1024
     * bytes, and offer drops any byte that arrives while it is full.
     */
    private AbstractQueue<Byte> cache = new LinkedBlockingQueue<Byte>(10 * 1024);
    private UHFProtocolParser parser = UHFProtocolParser.getInstance();
    /**
     * Tags parsed by the inventory thread wait here for pollTagInfo; once 10 * 1024 tags are
     * queued, offer drops further ones.
     */
    private LinkedBlockingQueue<UHFTAGInfo> tagQueue = new LinkedBlockingQueue<UHFTAGInfo>(10 * 1024);
    private String tag = "UrxUsb";

    private InventoryThread inventoryThread = null;
    /**
     * Volatile because stopInventory clears it on the caller's thread while the inventory loop
     * reads it on its own thread.
     */
    private volatile boolean running = false;

    public UsbBufferedPort(UsbBase_qcom usbBase) {
        this.usbBase = usbBase;

        this.usbBase.setDataCallback(new DataForwarder());
        this.usbBase.setConnectionStatusCallback(new StatusForwarder());
    }

    private class DataForwarder implements UsbBase_qcom.DataCallback {

        @Override
        public void getData(byte[] data) {
            appendToCache(data);
        }
    }

    private class StatusForwarder implements ConnectionStatusCallback {

        @Override
        public void getStatus(ConnectionStatus status, Object obj) {
            // Stores the status in the inherited field before forwarding, so it is recorded even
            // when no caller callback is set.
            UsbBufferedPort.this.connectionStatus = status;

            if (UsbBufferedPort.this.connectionStatusCallback != null) {
                UsbBufferedPort.this.connectionStatusCallback.getStatus(status, obj);
            }
        }
    }

    /**
     * 清空缓存
     */
    private void clearCache() {
        LogUtility.debug(tag, "cleanCache()");
        cache.clear();
        // Also calls readFrame with a null source and clean set, so the frame reader is reset
        // together with the byte cache.
        reader.readFrame(null, 0, true);
    }

    private void appendToCache(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            cache.offer(data[i]);
        }
    }

    private byte[] readFromCache(int timeoutMs, boolean clean) {
        return reader.readFrame(cache, timeoutMs, clean);
    }

    private class InventoryThread extends Thread {

        @Override
        public void run() {
            // Each pass waits up to 10 ms for a frame, so the loop checks running often; frames
            // for which the parser returns null are skipped.
            while (running) {
                byte[] frame = readFromCache(10, false);
                UHFTAGInfo tagInfo = parser.parseContinuousInventoryTagData(frame);

                if (tagInfo != null) {
                    tagQueue.offer(tagInfo);
                }
            }
        }
    }

    private void startInventoryThread() {
        if (inventoryThread == null) {
            inventoryThread = new InventoryThread();
            inventoryThread.start();
        }
    }

    private void stopInventoryThread() {
        if (inventoryThread != null) {
            // Only interrupts; the loop itself ends when running is false, which stopInventory
            // sets before calling this.
            inventoryThread.interrupt();
        }

        inventoryThread = null;
    }

    @Override
    public void init(Context context) {
        usbBase.init(context);
    }

    @Override
    public int openPort(UsbDevice usbDevice) {
        int ret = usbBase.openPort(usbDevice);

        if (ret == 0) {
            //											如果成功打开了端口，就尝试设置串口参数
            UsbSerialConfigurator configurator = new UsbSerialConfigurator(getUsbDeviceConnection());
            try {
                configurator.setParameters();
            } catch (Exception e) {
                LogUtility.error(tag, "设置串口参数异常!");
            }
        }

        return ret;
    }

    @Override
    public UsbDevice closeport() {
        UsbDevice closedDevice = usbBase.closeport();

        // Drops bytes left over from the closed device so they are not read after a reopen.
        clearCache();

        return closedDevice;
    }

    @Override
    public int sendData(byte[] data) {
        // Plain sends clear the cache first, so a reply read later cannot be mixed with older
        // data.
        return sendDataCleaned(data, true);
    }

    @Override
    public int sendDataCleaned(byte[] data, boolean isClean) {
        if (isClean) {
            clearCache();
        }

        return usbBase.sendData(data);
    }

    @Override
    public synchronized byte[] transceive(final byte[] cmd, boolean isClean) {
        LogUtility.debug(tag, "sendAndReceive isClean=" + isClean);
        if (isClean) {
            clearCache();
        }

        // Cleared above when isClean is set; with isClean false, bytes received before the
        // command stay in the cache.
        if (sendDataCleaned(cmd, false) > 0) {
            byte[] result = readFromCache(timeoutMs, isClean);

            if (LogUtility.isDebug()) {
                if (result != null) {
                    LogUtility.debug(tag, "接受返回的数据： " + StringUtility.bytesHexString(result, result.length));
                } else {
                    LogUtility.debug(tag, "接受返回的数据：null");
                }
            }
            return result;
        }

        return null;
    }

    @Override
    public byte[] sendAndReceive(byte[] cmd) {
        // Refused during inventory because the inventory thread reads frames from the same cache
        // and would take the reply.
        if (running) {
            LogUtility.debug(tag, "操作失败,当前盘点中!");
            return null;
        }

        return transceive(cmd, true);
    }

    @Override
    public UHFTAGInfo pollTagInfo() {
        return tagQueue.poll();
    }

    @Override
    public void startInventory() {
        if (!running) {
            // Clearing first keeps replies to earlier commands out of the tag stream.
            clearCache();

            running = true;

            startInventoryThread();
        }
    }

    @Override
    public void stopInventory() {
        running = false;

        // The 100 ms pause gives the loop, whose reads wait at most 10 ms, time to see running
        // false and finish before the thread reference is dropped.
        SystemClock.sleep(100);
        stopInventoryThread();
    }

    public boolean isInventoryRunning() {
        return running;
    }

    @Override
    public UsbDeviceConnection getUsbDeviceConnection() {
        return usbBase.getUsbDeviceConnection();
    }

}
