/*
 * Drives a USB device through Android's UsbManager. It opens the first interface, picks endpoints
 * by direction, writes commands in packet-sized pieces and reads input on a background thread that
 * hands every chunk to the data callback. init must run before openPort, because openPort uses the
 * context and UsbManager that init stores. openPort also registers a broadcast receiver for the
 * permission reply and for attach and detach events; without permission it asks for it and returns
 * 2, so the caller has to try again once permission is granted. closeport stops and joins the
 * reader thread, unregisters the receiver, releases the interface and reports DISCONNECTED, and a
 * detach of the open device calls it automatically.
 */
package com.rscja.team.qcom.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.team.qcom.log.LogUtility;
import com.rscja.utility.StringUtility;

import java.util.Arrays;

public class UsbDevicePort extends UsbBase_qcom {
    private UsbManager usbManager;
    private PendingIntent permissionIntent;
    private UsbDeviceConnection usbConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint usbEndpointIn;//usb数据输入端点
    private UsbEndpoint usbEndpointOut;//usb数据输出端点
    private UsbEventReceiver usbReceiver = null;
    private Context mContext;
    private String logTag = "DeviceAPI_USBUtil";
    /**
     * Volatile because stopReceiverThread clears it on the caller's thread to end the reader loop.
     */
    private volatile boolean receiving = false;
    private ReceiverThread receiverDataThread = null;
    private UsbDevice mUsbDevice = null;

    // <editor-fold defaultstate="collapsed" desc="发送USB数据">
    private int writeBytes(byte[] data) {
        LogUtility.debug(logTag, "send");
        if (usbConnection != null && usbEndpointOut != null) {
            int outMax = getEndpointOutMaxPacketSize();

            if (data == null) {
                LogUtility.debug(logTag, "send bytes==null");
                return -10002;
            }

            if (data.length > outMax) {
                LogUtility.debug(logTag, "send  bytes.length=" + data.length + "  ,outMax=" + outMax);
                return -10003;
            }

            byte[] packet = new byte[outMax];
            System.arraycopy(data, 0, packet, 0, data.length);
            LogUtility.debug(logTag, "send data" + "==================================>");
            LogUtility.debug(logTag, "send data" + "=" + StringUtility.bytesHexString(packet, outMax));
            // Waits at most 500 ms for the transfer.
            int outResult = usbConnection.bulkTransfer(usbEndpointOut, packet, outMax, 500);//向usbOut端点发送消息
            LogUtility.debug(logTag, "send result=" + outResult);
            return outResult;
        }
        LogUtility.debug(logTag, "send usbConnection==null || usbEndpointOut==null");

        return -10001;
    }

    private int getEndpointOutMaxPacketSize() {
        // Returning 0 here makes sendData return -10004 instead of dividing by zero.
        if (usbEndpointOut == null) {
            return 0;
        }

        int outMax = usbEndpointOut.getMaxPacketSize();
        LogUtility.debug(logTag, "usbEndpointOut   inMax=" + outMax);
        return outMax;
    }

    private int getEndpointInMaxPacketSize() {

        if (usbEndpointIn == null) {
            return 0;
        }

        int inMax = usbEndpointIn.getMaxPacketSize();
        LogUtility.debug(logTag, "usbEndpointIn   inMax=" + inMax);
        return inMax;
    }

    // </editor-fold>
    private void registerUsbReceiver(Context context) {
        // Created once; openPort passes it to requestPermission, so the grant result comes back as
        // a broadcast with this action.
        if (permissionIntent == null) {
            permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.rscja.USB_PERMISSION"), 0);
        }

        // Registered once per open cycle; unregisterUsbReceiver clears the field, so the next
        // openPort registers again.
        if (usbReceiver == null) {
            usbReceiver = new UsbEventReceiver();
            IntentFilter filter = new IntentFilter("com.rscja.USB_PERMISSION");
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);//usb拔出广播的Intent-filter
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);//usb插入广播的Intent-filter
            context.registerReceiver(usbReceiver, filter);
        }
    }

    private void unregisterUsbReceiver() {
        permissionIntent = null;

        if (usbReceiver != null) {
            // Uses the context stored by init, the same one openPort registered with.
            mContext.unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
    }

    private void startReceiverThread() {
        LogUtility.debug(logTag, "startReceiverThread receiverDataThread=" + receiverDataThread);
        if (receiverDataThread == null) {
            //				读取返回数据
            receiving = true;
            receiverDataThread = new ReceiverThread();
            receiverDataThread.start();
        }
    }

    private void stopReceiverThread() {
        receiving = false;

        if (receiverDataThread != null) {
            receiverDataThread.interrupt();
            try {
                // Waits out the transfer in progress, so a following openPort starts the only reader.
                receiverDataThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the exception cleared; the thread reference is
                // still dropped below.
                Thread.currentThread().interrupt();
            }
            receiverDataThread = null;
        }
    }

    private boolean hasPermission(Context context, UsbDevice usbDevice) {
        if (context == null) {
            return false;
        }

        return ((UsbManager) context.getSystemService(Context.USB_SERVICE)).hasPermission(usbDevice);
    }

    private void requestPermission(Context context, UsbDevice usbDevice, PendingIntent pendingIntent) {
        if (context == null) {
            return;
        }

        if (usbDevice != null) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

            if (usbManager.hasPermission(usbDevice)) {
                LogUtility.debug(logTag, "requestPermission 已经获取到权限");
            } else {
                if (pendingIntent != null) {
                    usbManager.requestPermission(usbDevice, pendingIntent);
                    LogUtility.debug(logTag, "requestPermission 请求USB权限");
                } else {
                    LogUtility.debug(logTag, "requestPermission 请注册USB广播");
                }
            }
        }
    }

    @Override
    public synchronized int openPort(UsbDevice usbDevice) {
        // Any open connection counts as success, even when a different device is passed.
        if (usbConnection != null) {
            LogUtility.debug(logTag, "usb已经连接.");
            return 0;
        }

        // Registered before the checks so detach and permission broadcasts are heard even when
        // this call returns early.
        registerUsbReceiver(mContext);

        if (usbDevice == null) {
            return -1;
        }

        if (usbDevice.getInterfaceCount() > 0)
            usbInterface = usbDevice.getInterface(0);
        else {
            LogUtility.debug(logTag, "device.getInterfaceCount() 没有找到 USB 设备接口.");
            return -1;
        }

        if (!hasPermission(mContext, usbDevice)) {
            LogUtility.debug(logTag, "openPort 没有 USB 权限.");
            requestPermission(mContext, usbDevice, permissionIntent);
            // 2 means permission was requested; the receiver only logs the user's answer, so
            // openPort must be called again after permission is granted.
            return 2;
        }

        usbConnection = usbManager.openDevice(usbDevice);
        if (usbConnection == null) {
            LogUtility.debug(logTag, "openPort usbConnection == null.");
            return -1;
        }
        if (usbConnection.claimInterface(usbInterface, true)) {//对要使用的接口声明拥有权
            LogUtility.debug(logTag, "openPort 找到 USB 设备接口.");
            int count = usbInterface.getEndpointCount();
            // Each IN endpoint becomes the input and every other endpoint the output; with several
            // in one direction, the last one seen wins.
            for (int i = 0; i < count; i++) {
                UsbEndpoint ue = usbInterface.getEndpoint(i);
                if (ue.getDirection() == UsbConstants.USB_DIR_IN) {//确定端点的数据流方向
                    usbEndpointIn = ue;
                    LogUtility.debug(logTag, "openPort usbEndpointIn = " + ue);
                } else {
                    usbEndpointOut = ue;
                    LogUtility.debug(logTag, "openPort  usbEndpointOut = " + ue);
                }
            }

            // Started only after the endpoints are set, since the thread reads the input packet
            // size once at start.
            startReceiverThread();

            this.mUsbDevice = usbDevice;
            return 0;
        } else {
            // Leaving usbConnection null after a failed claim makes a later openPort try again
            // instead of returning 0.
            usbConnection.close();
            usbConnection = null;
        }

        LogUtility.debug(logTag, "openPort 没有找到 USB 设备接口.");
        return -1;
    }

    @Override
    public synchronized UsbDevice closeport() {
        // The reader thread is stopped and joined first, so no bulkTransfer is still running when
        // the connection is closed below.
        stopReceiverThread();
        unregisterUsbReceiver();

        if (usbConnection == null) {
            LogUtility.debug(logTag, "closeport usbConnection == null");

            // DISCONNECTED is reported even when nothing was open, along with the last device,
            // which may be null.
            if (connectionStatusCallback != null) {
                connectionStatusCallback.getStatus(ConnectionStatus.DISCONNECTED, mUsbDevice);
            }

            return null;
        }
        try {
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
            usbConnection = null;
            usbEndpointIn = null;
            usbEndpointOut = null;
            usbInterface = null;
            LogUtility.debug(logTag, "closeport Device closed.");
        } catch (Exception e) {
            LogUtility.debug(logTag, "closeport Exception: " + e.getMessage());
        }

        UsbDevice closedDevice = mUsbDevice;
        mUsbDevice = null;
        if (connectionStatusCallback != null) {
            connectionStatusCallback.getStatus(ConnectionStatus.DISCONNECTED, closedDevice);
        }
        return closedDevice;
    }

    @Override
    public synchronized int sendData(byte[] data) {
        int outMax = getEndpointOutMaxPacketSize();
        if (data != null && data.length != 0) {
            if (outMax > 0) {
                int result = 0;
                int count = data.length / outMax;
                if (data.length % outMax > 0) {
                    count += 1;
                }
                // A single packet, including data exactly one packet long, goes out without
                // splitting or delay.
                if (count == 1) {
                    result = writeBytes(data);
                } else {
                    byte[] packet;
                    for (int i = 0; i < count; i++) {
                        if (i == count - 1) {
                            packet = Arrays.copyOfRange(data, i * outMax, data.length);
                            result = writeBytes(packet);
                            LogUtility.debug(logTag, "sendData 第" + i + "次发送 result=" + result);
                            if (result <= 0)
                                break;

                        } else {
                            packet = Arrays.copyOfRange(data, i * outMax, i * outMax + outMax);
                            result = writeBytes(packet);
                            LogUtility.debug(logTag, "sendData 第" + i + "次发送 result=" + result);

                            if (result <= 0)
                                break;

                            SystemClock.sleep(5);
                        }
                    }
                }

                return result;
            }

            LogUtility.debug(logTag, "sendData outMax<=0");
            return -10004;
        }
        LogUtility.debug(logTag, "sendData bytes==null");
        return -10002;
    }


    @Override
    public UsbDeviceConnection getUsbDeviceConnection() {
        return usbConnection;
    }

    @Override
    public ConnectionStatus getConnectionStatus() {
        return null;
    }

    @Override
    public synchronized void init(Context context) {
        mContext = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    // <editor-fold defaultstate="collapsed" desc="usb广播接收器： 设备插入拔出，获取USB权限">
    class UsbEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtility.debug(logTag, "UsbReceiver action:" + action);
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {//拔出
                LogUtility.debug(logTag, "usb拔出");
                // The port is closed when the detached device is the open one, or when none is open.
                UsbDevice detached = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (detached != null && (mUsbDevice == null || mUsbDevice.equals(detached))) {
                    closeport();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {//插上
                LogUtility.debug(logTag, "usb插入");
            } else if ("com.rscja.USB_PERMISSION".equals(action)) {
                boolean hasPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                LogUtility.debug(logTag, "usb 获取权限返回 permission= " + hasPermission);
                // The answer is only logged; nothing here reopens the port.
                if (hasPermission) {
                    LogUtility.debug(logTag, "申请usb权限通过");
                } else {
                    LogUtility.debug(logTag, "申请usb权限失败");
                }
            }
        }
    }
    // </editor-fold>

    class ReceiverThread extends Thread {
        @Override
        public void run() {
            // The packet size is read once, so the buffer matches the endpoint present when the
            // thread starts.
            int inMax = getEndpointInMaxPacketSize();
            long count = 0;

            byte[] bytes = new byte[inMax];
            while (receiving) {
                try {
                    if (usbEndpointIn != null) {
                        Arrays.fill(bytes, (byte) 0x00);
                        // The 200 ms timeout lets the loop see receiving turn false even when the
                        // device sends nothing.
                        int len = usbConnection.bulkTransfer(usbEndpointIn, bytes, inMax, 200);//从usbIn端点读取数据
                        if (len > 0) {
                            // Only the received bytes are copied out, because the buffer is reused
                            // and refilled on the next pass.
                            byte[] temp = Arrays.copyOfRange(bytes, 0, len);
                            if (LogUtility.isDebug()) {
                                LogUtility.debug(logTag, count + " ReceiverData： " + StringUtility.bytesHexString(temp, temp.length));
                                count++;
                            }

                            if (dataCallback != null) {
                                // In UsbBufferedPort, this callback appends the chunk to its byte
                                // cache.
                                dataCallback.getData(temp);
                            }
                        }
                    } else {
                        LogUtility.debug(logTag, "ReceiverData == null");
                        return;
                    }
                } catch (Exception ex) {
                    // Exceptions are logged, and the loop carries on with the next read.
                    LogUtility.debug(logTag, "ReceiverData == ex=" + ex.toString());
                }
            }
        }
    }
}
